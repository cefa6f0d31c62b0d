/*
 * Maps one survey question to content values: the survey it belongs to, its text and its rank,
 * added to the inherited columns.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One SurveyQuestion row.
 */
public class SurveyQuestionTO extends AbstractObjectTO {

	private int surveyId;
	private String text;
	private int rank;

	@Override
	public ContentValues asContentValues() {
		ContentValues values = super.asContentValues();
		values.put("[SurveyId]", surveyId);
		values.put("[Text]", text);
		values.put("[Rank]", rank);
		return values;
	}
}
