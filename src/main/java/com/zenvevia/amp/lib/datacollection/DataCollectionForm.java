/*
 * Holds the values a user has entered for one data collection form, checks them, and sends them.
 * The fragment calls init with the form id, registers required fields and records values as the
 * user edits. On continue it calls validateData and, if that returns true, submitData. Values live
 * in a map keyed by field, which is handed to the injected SubmitFormTask when a network is
 * available; otherwise they are turned into JSON and queued in shared preferences under the form
 * id.
 */
package com.zenvevia.amp.lib.datacollection;

import android.content.SharedPreferences;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.messaging.Messaging;
import com.zenvevia.amp.lib.util.EmailValidator;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCollectionForm {
	
	/**
	 * Path segment placed between the data service base URL and the app domain id when
	 * SubmitFormTask builds the request URL.
	 */
	static final String DATA_COLLECTION_SERVICE = "UserDataCollection.svc/appid/";
	
	/**
	 * The submitted file gets a true flag per form id on a 200 response, the displayed file
	 * records show-once forms, and the queue file holds JSON awaiting submission keyed by form id.
	 */
	public static final String SUBMITTED_FORMS_PREFS = "DataCollectionSubmitted";
	public static final String DISPLAYED_FORMS_PREFS = "DataCollectionDisplayed";
	public static final String SUBMIT_QUEUE_FORMS_PREFS = "DataCollectionFormToSubmit";
	public static final String DATA_COLLECTION_FORM_VALUES = "FormValues";
	static final String TAG = "DataCollectionForm";

	/**
	 * Adding a value for a field already present replaces it, so the map holds the latest value
	 * per field.
	 */
	private Map<DataCollectionFieldTO,SubmitObjectTO> formValues; 
	private List<DataCollectionFieldTO> requiredFields;
	private int formId;
	@Inject private SubmitFormTask task;
	
	
	private static final String VALIDATOR_EMAIL = "EmailValidator";
	private static final String VALIDATOR_NUMERIC = "Numeric";
	private static final String VALIDATOR_RANGE = "RangeValidator";
	
	/**
	 * Must run before any other method, since it creates both collections; calling it again clears
	 * every value and required field.
	 */
	public void init(int formId) {
		this.formValues = new HashMap<DataCollectionFieldTO, SubmitObjectTO>();
		this.requiredFields = new ArrayList<DataCollectionFieldTO>();
		this.formId = formId;
	}
	
	public void addFormValue(DataCollectionFieldTO field, String value) {
		formValues.put(field, new SubmitObjectTO(field.getName(), value));
	}
	
	public void removeFormValue(DataCollectionFieldTO field) {
		formValues.remove(field);
	}
	
	public void addRequiredField(DataCollectionFieldTO field) {
		this.requiredFields.add(field);
	}
	
	public boolean validateData(FormSubmitListener listener) {
		//first check that we have required fields
		for (DataCollectionFieldTO field : this.requiredFields) {
			// A field counts as missing when it has no entry, a null entry, a null value, or only
			// whitespace, so "  " fails. The first missing field in registration order is reported
			// and the check stops.
			if (!formValues.containsKey(field) || formValues.get(field) == null || formValues.get(field).value == null || formValues.get(field).value.trim().length() == 0 ) {
				String message = String.format(LibraryApplication.context.getString(R.string.missing_required_message),field.getLabel());
				listener.onValidateError(LibraryApplication.context.getString(R.string.missing_field_title),message);
				return false;
			}
		}
		//then check validators against current field content
		for (DataCollectionFieldTO field : this.formValues.keySet()) {
			List<DataCollectionValidatorTO> validators = field.getValidators();
			for (DataCollectionValidatorTO validator : validators) {
				String value = this.formValues.get(field).value;
				String message;
				String title = LibraryApplication.context.getString(R.string.invalid_entry);
				if (validator.getType().equalsIgnoreCase(VALIDATOR_EMAIL)) {
					if (!isValidEmail(value)){
						message = String.format(LibraryApplication.context.getString(R.string.invalid_email),value);
						listener.onValidateError(title,message);
						return false;
					}
				} else if (validator.getType().equalsIgnoreCase(VALIDATOR_NUMERIC)) {
					if (!isValidNumber(value)){
						message = String.format(LibraryApplication.context.getString(R.string.invalid_number),value);
						listener.onValidateError(title,message);
						return false;
					}
				} else if (validator.getType().equalsIgnoreCase(VALIDATOR_RANGE)) {
					if (!isValidRange(validator,value)){
						message = String.format(LibraryApplication.context.getString(R.string.invalid_range),value,validator.getMin(),validator.getMax());
						listener.onValidateError(title,message);
						return false;
					}
				}
			}
		}
		return true;
	}
	
	private boolean isValidEmail(String value) {
		return (EmailValidator.isValidEmailAddress(value));
	}
	
	/**
	 * Accepts anything Double.parseDouble accepts, such as "3", "-2.5" or "1e3".
	 */
	private boolean isValidNumber(String value) {
		boolean valid = false;
		try {
			Double.parseDouble(value);
			valid = true;
		} catch (NumberFormatException e) {
			
		}
		return valid;
	}
	
	/**
	 * Bounds are inclusive: with min 1 and max 10, "10" passes, "10.5" fails, and "abc" fails
	 * because the parse error falls through to false.
	 */
	private boolean isValidRange(DataCollectionValidatorTO validator,String value) {
		try {
			double doubleValue = Double.parseDouble(value);
			if (doubleValue >= validator.getMin() && doubleValue <= validator.getMax()) {
				return true;
			}
		} catch (NumberFormatException e) {
		}
		return false;
	}

	
	public void submitData() {
		if (ConnectivityService.networkAvailable()){
			// The task receives the map itself and reads it on a background thread after this
			// method returns.
			task.init(formValues,formId);
			task.execute();
		} else {
			//no connection: queue the form as JSON so it can be submitted later
			SharedPreferences queueFormsPrefs = LibraryApplication.context.getSharedPreferences(SUBMIT_QUEUE_FORMS_PREFS,0);
			SharedPreferences.Editor prefsEditor = queueFormsPrefs.edit();
			// UPPER_CAMEL_CASE turns the Java field names into keys such as DeviceId, Data, Key
			// and Value. SubmitFormTask parses queued JSON with the same policy, so both must
			// change together.
			SubmitTO submitObj = new SubmitTO(new ArrayList<SubmitObjectTO>(this.formValues.values()),Messaging.getGcmDeviceId());
			GsonBuilder builder = new GsonBuilder();
			builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
			Gson gson = builder.create();
			String json = gson.toJson(submitObj);
			// Keyed by form id, so a second offline submit of the same form replaces the earlier
			// queued entry.
			prefsEditor.putString(Integer.toString(formId), json);
			prefsEditor.apply();
		}
	}
	
	public interface FormSubmitListener {
		public void onValidateError(String title, String message);
	}
	
	
	public static class SubmitObjectTO {
		private String value;
		private String key;
		
		public SubmitObjectTO(String key, String value){
			this.key=key;
			this.value=value;
		}
	}
	
	/**
	 * Carries one queued JSON string and its form id into SubmitFormTask, which turns the string
	 * back into a SubmitTO and posts it.
	 */
	public static class SubmitFormWrapper {
		private String postValues;
		private int formId;
		
		public SubmitFormWrapper(String postValues, int formId) {
			this.postValues=postValues;
			this.formId=formId;
		}

		public String getPostValues() {
			return postValues;
		}

		public int getFormId() {
			return formId;
		}
		
	}

	
	public static class SubmitTO {
		private String deviceId;
		private List<SubmitObjectTO> data;
		
		public SubmitTO(List<SubmitObjectTO> data,String deviceId) {
			this.data = data;
			this.deviceId = deviceId;
		}
	}
}
