package com.zenvevia.amp.lib.score;

/**
 * Scoring settings shared by the score screens.
 */
public class ScoringManager {
	/**
	 * The extras of a scorecard item that are handed on to the scorecard: the address of the
	 * scorecard page.
	 */
	public static final String[] scoreExtras = { ScorecardFragment.SCORECARD_URL };
}
