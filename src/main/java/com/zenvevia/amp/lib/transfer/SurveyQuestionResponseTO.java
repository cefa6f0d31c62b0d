/*
 * Carries the survey question rows of one sync answer; the getter creates an empty list on first
 * read, so it never returns null.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync answer whose rows are SurveyQuestionTOs.
 */
public class SurveyQuestionResponseTO extends AbstractResponseTO {
	private List<SurveyQuestionTO> addedOrUpdated;

	@Override
	public List<SurveyQuestionTO> getAddedOrUpdated() {
		if (addedOrUpdated == null)
			addedOrUpdated = new ArrayList<SurveyQuestionTO>();
		return addedOrUpdated;
	}
}
