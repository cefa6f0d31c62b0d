/*
 * Posts form data to the data collection service on a background thread and records which forms
 * succeeded. Given SubmitFormWrapper parameters, it sends each queued JSON form; with none, it
 * sends the map set by init. A 200 response flags the form id in the submitted preferences and
 * removes it from the submit queue.
 */
package com.zenvevia.amp.lib.datacollection;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.messaging.Messaging;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Map;

public class SubmitFormTask extends AsyncTask<DataCollectionForm.SubmitFormWrapper, Void, Void>{

	@Inject private HostProvider host;
	private int formId;
	private Map<DataCollectionFieldTO,DataCollectionForm.SubmitObjectTO> formValues; 
	
	public void init(Map<DataCollectionFieldTO,DataCollectionForm.SubmitObjectTO> formValues,int formId) {
		// Stores the caller's map itself, not a copy; it is read later in doInBackground.
		this.formValues = formValues;
		this.formId=formId;
	}

	@Override
	protected Void doInBackground(DataCollectionForm.SubmitFormWrapper... params) {
		
		HttpAmpService service;
		SharedPreferences submittedFormsPrefs = LibraryApplication.context.getSharedPreferences(DataCollectionForm.SUBMITTED_FORMS_PREFS,0);
		SharedPreferences queueFormsPrefs = LibraryApplication.context.getSharedPreferences(DataCollectionForm.SUBMIT_QUEUE_FORMS_PREFS,0);
		SharedPreferences.Editor successPrefsEditor = submittedFormsPrefs.edit();
		SharedPreferences.Editor queuePrefsEditor = queueFormsPrefs.edit();
		int status;
		// Wrappers take precedence: when any are passed, the values from init are ignored.
		if (params != null && params.length > 0) {
			GsonBuilder builder = new GsonBuilder();
			builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
			Gson gson = builder.create();
			for (int i = 0; i < params.length; i++) {
				DataCollectionForm.SubmitFormWrapper wrapper = params[i];
				service = new HttpAmpService(getUrl(wrapper.getFormId()));
				// Parses with the same UPPER_CAMEL_CASE policy DataCollectionForm uses when
				// queueing, so the stored keys map back onto SubmitTO.
				DataCollectionForm.SubmitTO submitObj = gson.fromJson(wrapper.getPostValues(), DataCollectionForm.SubmitTO.class);
				service.sendRequestOnly(submitObj);
				status = service.getResponseStatus();
				// Any other status leaves the queue entry in place for another attempt.
				if (status == 200) {
					markSuccess(wrapper.getFormId(), successPrefsEditor, queuePrefsEditor);
				}
				Log.d(DataCollectionForm.TAG,"Status:" + status);
			}
		} else if (formValues != null) {
			service = new HttpAmpService(getUrl(formId));
			DataCollectionForm.SubmitTO submitObj = new DataCollectionForm.SubmitTO(new ArrayList<DataCollectionForm.SubmitObjectTO>(formValues.values()),Messaging.getGcmDeviceId());
			service.sendRequestOnly(submitObj);
			status = service.getResponseStatus();
			if (status == 200) {
				markSuccess(formId,successPrefsEditor,queuePrefsEditor);
			}
		}
		// Both editors are written once, after all sends, using synchronous commit on this
		// background thread.
		successPrefsEditor.commit();
		queuePrefsEditor.commit();

		return null;
	}
	
	private void markSuccess(int formId, SharedPreferences.Editor successPrefsEditor,
			SharedPreferences.Editor queuePrefsEditor) {
		successPrefsEditor.putBoolean(Integer.toString(formId), true);
		queuePrefsEditor.remove(Integer.toString(formId));
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
	
	private String getUrl(int formId) {
		// The path ends with "/user/", the device id, a slash and the form id; for form 7 it ends
		// in "/7".
		return host.getDataServiceUrl() + DataCollectionForm.DATA_COLLECTION_SERVICE + AppDomain.getAppDomainID() + "/user/" + Messaging.getGcmDeviceId() + "/" + formId;
	}

}
