/*
 * Maps one survey answer to content values: the question it belongs to, its text and its rank, on
 * top of the inherited columns.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One SurveyAnswer row.
 */
public class SurveyAnswerTO extends AbstractObjectTO {

	private int surveyQuestionId;
	private String text;
	private int rank;

	@Override
	public ContentValues asContentValues() {
		ContentValues values = super.asContentValues();
		values.put("[SurveyQuestionId]", surveyQuestionId);
		values.put("[Text]", text);
		values.put("[Rank]", rank);
		return values;
	}
}
