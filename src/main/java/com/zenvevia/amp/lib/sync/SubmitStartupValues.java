package com.zenvevia.amp.lib.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.datacollection.DataCollectionForm.SubmitFormWrapper;
import com.zenvevia.amp.lib.datacollection.SubmitFormTask;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubmitStartupValues {
	@Inject private SubmitFormTask submitTask;
	
	/**
	 * Submit all recorded persistent values
	 */
	public void submitAll() {
		submitUserDataForms();
	}
	
	/**
	 * Gets user data forms from prefs and kicks off a task to submit them
	 */
	private void submitUserDataForms() {	
		//grab all form submit values from preferences
		SharedPreferences prefs = LibraryApplication.context.getSharedPreferences("DataCollectionFormToSubmit", Context.MODE_PRIVATE);
		Map<String, ?> prefsMap = prefs.getAll();
		List<SubmitFormWrapper> formsToSubmit = new ArrayList<SubmitFormWrapper>();
		
		for (String key : prefsMap.keySet()) {
			try{
				// Keys whose value is not a String make getString throw ClassCastException; that
				// entry is skipped and the rest still go.
				String value = prefs.getString(key, null);
				// Each key is the form id as decimal text; a non-numeric key is skipped through
				// NumberFormatException rather than aborting the loop.
				int formId = Integer.parseInt(key);
				if (value != null) {
					formsToSubmit.add(new SubmitFormWrapper(value, formId));				}
			} catch (ClassCastException cce) {
				//bad preferences data.
			} catch (NumberFormatException nfe) {
				//bad preferences key.
			}
		}
		//submit task if there are forms
		if (formsToSubmit.size() > 0) {
			SubmitFormWrapper[] wrapperArray = new SubmitFormWrapper[formsToSubmit.size()];
			formsToSubmit.toArray(wrapperArray);
			// All forms go to one task call as varargs; the prefs entries are not removed here.
			submitTask.execute(wrapperArray);
		}
	}
}
