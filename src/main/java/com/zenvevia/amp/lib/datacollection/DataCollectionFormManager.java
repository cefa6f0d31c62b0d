/*
 * Looks a form id up in three preference files named by DataCollectionForm, each keyed by the id
 * as a decimal string.
 */
package com.zenvevia.amp.lib.datacollection;

import com.zenvevia.amp.lib.LibraryApplication;

/**
 * Decides whether a data collection form should still be offered.
 */
public class DataCollectionFormManager {

	/**
	 * False once the form has been submitted, is queued for submission, or was marked displayed
	 * by a show-once form; true otherwise.
	 */
	public static boolean showForm(int formId) {
		String key = Integer.toString(formId);
		boolean submitted = LibraryApplication.context.getSharedPreferences(DataCollectionForm.SUBMITTED_FORMS_PREFS, 0).getBoolean(key, false);
		boolean displayed = LibraryApplication.context.getSharedPreferences(DataCollectionForm.DISPLAYED_FORMS_PREFS, 0).getBoolean(key, false);
		// The queue is checked with contains, so any stored value counts as queued, not only true;
		// for example, id 7 is hidden as soon as key "7" exists there.
		boolean queued = LibraryApplication.context.getSharedPreferences(DataCollectionForm.SUBMIT_QUEUE_FORMS_PREFS, 0).contains(key);
		return !(submitted || displayed || queued);
	}
}
