/*
 * Carries the survey answer rows of one sync answer; the getter creates an empty list on first
 * read, so it never returns null.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are SurveyAnswerTOs.
 */
public class SurveyAnswerResponseTO extends AbstractResponseTO {
	private List<SurveyAnswerTO> addedOrUpdated;

	@Override
	public List<SurveyAnswerTO> getAddedOrUpdated() {
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<SurveyAnswerTO>();
		return addedOrUpdated;
	}
}
