package com.zenvevia.amp.lib.tour;

/**
 * The opening screen of a social tour: its content, the map and start buttons, and its stops.
 */
public class SocialTourIntroFragment extends SocialTourMenuFragment {
}
