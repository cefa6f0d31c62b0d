/*
 * Builds a data collection form screen from JSON in the fragment arguments and feeds the entered
 * values into the injected DataCollectionForm. onCreateView initializes the form with the root
 * item id, builds one row per field, then wires the continue and skip buttons, colors and the
 * show-once flag. Switch and list rows push their values into the form as they change, while text
 * rows are read only when continue is pressed. On a valid submit the activity finishes with
 * FORM_RESULT_SUBMITTED; validation errors come back through onValidateError as an alert.
 */
package com.zenvevia.amp.lib.datacollection;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.util.PxConverter;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jraf.android.backport.switchwidget.Switch;

public class DataCollectionFragment extends AmpFragment implements DataCollectionForm.FormSubmitListener {

	private static final String STRING_TYPE = "text";
	private static final String SWITCH_TYPE = "switch";
	private static final String LIST_TYPE = "list";
	
	//fragment arguments
	private static final String FORM_FIELDS_ARG = "formfields";
	/**
	 * Argument keys; each is read as a string, so booleans arrive as text such as "true".
	 */
	private static final String SUBTITLE_ARG = "subtitle";
	private static final String CONTINUE_BUTTON_LABEL_ARG = "continuebuttonlabel";
	private static final String ALLOW_SKIP_ARG = "allowskip";
	private static final String SKIP_BUTTON_LABEL_ARG = "skipbuttonlabel";
	private static final String BKG_COLOR_ARG = "modalbackgroundcolor";
	private static final String SHOW_ONCE_ARG = "showonce";
	
	
	private static final String TAG = "DataCollectionFragment";
	/**
	 * Maps each text field to its EditText; filled while rows are built and read by updateTextData
	 * when continue is pressed.
	 */
	private Map<DataCollectionFieldTO,EditText> textValues; 
	/**
	 * Resolved once from the ItemTextColor setting and applied to labels, entries, the subtitle
	 * and the skip controls.
	 */
	private int textColor;
	
	//form result codes
	public static final int FORM_RESULT_SUBMITTED = 101;
	public static final int FORM_RESULT_CANCELLED = 102;
	public static final int FORM_REQUEST_CODE = 3676;
	
	@Inject private DataCollectionForm form;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = onCreateView(inflater, container, savedInstanceState,R.layout.data_collection);
		ViewGroup formContainer = (ViewGroup)view.findViewById(R.id.formContainer);
		// Must precede buildForm, which registers required fields and values in the collections
		// init creates; textValues likewise must exist before text rows are added.
		form.init(getRootItem().getId());
		textValues = new HashMap<DataCollectionFieldTO,EditText>();
		
		String colorSetting = SettingsManager.getStringSetting(getArguments(), "ItemTextColor", "0,0,0,1");
		textColor = ColorService.getColorInt(colorSetting);
		
		buildForm(savedInstanceState, formContainer);
		
		Button continueButton = (Button)view.findViewById(R.id.continueButton);
		setupContinueButton(continueButton);
		setupBackground(view);
		setupSubtitle(view);
		setupSkipNowButton(view);
		handleShowOnce();
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
        // Shows this fragment with a slide-up entry and slide-down exit animation.
        fm.beginTransaction().setCustomAnimations(R.anim.slide_on_up, R.anim.slide_off_down).show(this).commit();
		return view;
	}
	
	private void handleShowOnce() {
		// parseBoolean returns false for null or any text other than "true" in any case, so a
		// missing argument records nothing.
		Boolean showOnce = Boolean.parseBoolean(getArguments().getString(SHOW_ONCE_ARG));
		if (showOnce) {
			SharedPreferences prefs = getActivity().getSharedPreferences(DataCollectionForm.DISPLAYED_FORMS_PREFS, 0);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// Flags the form id as displayed each time the view is created, not only the first
			// time.
			prefsEditor.putBoolean(Integer.toString(getRootItem().getId()),true);
			prefsEditor.apply();
		}
	}
	
	public void setupSubtitle(View view) {
		String subtitle = getArguments().getString(SUBTITLE_ARG);
		// Without a subtitle argument the layout's own subtitle view is left unchanged.
		if (subtitle != null) {
			TextView textview = (TextView)view.findViewById(R.id.subtitle);
			textview.setText(subtitle);
			textview.setTextColor(textColor);
		}
	}
	
	public void setupSkipNowButton(View view) {
		String allowSkipString = getArguments().getString(ALLOW_SKIP_ARG);
		// Skipping is allowed unless the argument is present and not "true"; "no", for example,
		// hides both the skip button and the "or" text.
		boolean allowSkip = true;
		if (allowSkipString != null) {
			allowSkip = Boolean.parseBoolean(allowSkipString);
		}
		Button skipButton = (Button)view.findViewById(R.id.skipNowButton);
		TextView orText = (TextView)view.findViewById(R.id.orText);
		if (allowSkip) {
			String buttonText = getArguments().getString(SKIP_BUTTON_LABEL_ARG);
			if (buttonText != null) {
				skipButton.setText(buttonText);
				// The text color is applied only when a custom label is given; the default label
				// keeps the layout's color.
				skipButton.setTextColor(textColor);
			} 
			orText.setTextColor(textColor);
			skipButton.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					// Finishes without calling setResult, unlike a back press in
					// DataCollectionActivity, which reports FORM_RESULT_CANCELLED.
					getActivity().finish();
				}
			});
			
		} else {
			skipButton.setVisibility(View.GONE);
			orText.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void setupBackground(View view) {
		String background = getArguments().getString(BKG_COLOR_ARG);
		if (background != null) {
			int color = ColorService.getColorInt(background);
			view.setBackgroundColor(color);	
		} else {
			// Opaque white when no background color argument is given.
			view.setBackgroundColor(0xFFFFFFFF);
		}
	}
	
	private void setupContinueButton(Button button) {
		String buttonText = getArguments().getString(CONTINUE_BUTTON_LABEL_ARG);
		if (buttonText != null) {
			button.setText(buttonText);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text entries are copied into the form first, since only switch and list rows
				// update it as they change.
				updateTextData();
				if (form.validateData(DataCollectionFragment.this)) {
					form.submitData();
					// The result is set as soon as submitData returns; the send itself runs in the
					// background or was queued for later, so SUBMITTED does not mean the server
					// has received it.
					getActivity().setResult(FORM_RESULT_SUBMITTED);
					getActivity().finish();
				}
			}
		});
		
	}
	
	private List<DataCollectionFieldTO> getFields() {
		String formFields = getArguments().getString(FORM_FIELDS_ARG);
		List<DataCollectionFieldTO> fields;
		if (formFields == null) {
			Log.d(TAG,"form fields is null");
			fields = new ArrayList<DataCollectionFieldTO>();
		} else {
			Log.d(TAG,"form fields contains:" + formFields);
			Type collectionType = new TypeToken<Collection<DataCollectionFieldTO>>(){}.getType();
			GsonBuilder builder = new GsonBuilder();
			builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
			JsonParser parser = new JsonParser();
			// The argument is a JSON object whose Fields member holds the array, with keys that
			// are the Java field names starting with a capital because of UPPER_CAMEL_CASE. If
			// Fields is absent, Gson returns null for the null element, which buildForm checks.
			JsonObject json = parser.parse(formFields).getAsJsonObject();
			fields = builder.create().fromJson(json.get("Fields"),collectionType);	
			
		}
		return fields;
	}
	
	@SuppressWarnings("unused")
	private List<DataCollectionFieldTO> createMockFields() {
		List<DataCollectionFieldTO> fields = new ArrayList<DataCollectionFieldTO>();
		DataCollectionFieldTO firstField = new DataCollectionFieldTO(STRING_TYPE, false,"FirstName","First Name",null);	
		fields.add(firstField);
		DataCollectionFieldTO secondField = new DataCollectionFieldTO(STRING_TYPE, true,"LastName","Last Name",null);
		fields.add(secondField);
		DataCollectionFieldTO thirdField = new DataCollectionFieldTO(SWITCH_TYPE, false, "Gender", "Gender", "Male,Female");
		fields.add(thirdField);
		DataCollectionFieldTO fourthField = new DataCollectionFieldTO(LIST_TYPE, false, "FavoriteFruit", "Favorite Fruit", "Banana,Papyrus,Cucumber");
		fields.add(fourthField);
		return fields;
	}
	
	private void buildForm(Bundle savedInstanceState,ViewGroup formContainer) {
		List<DataCollectionFieldTO> fields = getFields();
		if (fields != null) {
			Log.d(TAG,"have " + fields.size() + " fields");
			for (final DataCollectionFieldTO field :  fields) {
				// A separator precedes every field and one more follows the last, so three fields
				// give four separators and an empty list gives none.
				formContainer.addView(getSeparator());
				if (field.isRequired()) {
					form.addRequiredField(field);
				}
				// Types are compared ignoring case; a type matching none of the three adds only
				// its separator.
				if (field.getType().equalsIgnoreCase(STRING_TYPE)) {
					formContainer.addView(getStringRow(savedInstanceState, field));
				} else if (field.getType().equalsIgnoreCase(LIST_TYPE)) {
					formContainer.addView(getSpinnerRow(savedInstanceState, field));
				} else if (field.getType().equalsIgnoreCase(SWITCH_TYPE)) {
					formContainer.addView(getSwitchRow(savedInstanceState,field));
				}
			}
			if (fields.size() > 0) {
				formContainer.addView(getSeparator());
			}
		}
	}
	
	
	private View getSeparator(){
		View view = new View(getActivity());
		// Full-width line one dp tall; its color is read again from the SeparatorColor setting on
		// each call.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)PxConverter.convertDpToPixel(1));
		String colorSetting = SettingsManager.getStringSetting(getArguments(), "SeparatorColor", "0,0,0,1");
		int separatorColor = ColorService.getColorInt(colorSetting);
		view.setBackgroundColor(separatorColor);
		view.setLayoutParams(params);
		
		return view;
	}
	
	private View getStringRow(Bundle savedInstanceState, DataCollectionFieldTO field) {
		View view = getLayoutInflater(savedInstanceState).inflate(R.layout.form_row_text, null);
		EditText text = (EditText)view.findViewById(R.id.textView);
		// Registered so updateTextData can read it on continue; the label becomes the hint rather
		// than a separate label.
		textValues.put(field,text);
		text.setTextColor(textColor);
		text.setHint(field.getLabel());
		
		return view;
	}
	
	private View getSwitchRow(Bundle savedInstanceState, final DataCollectionFieldTO field) {
		// Values must hold at least two comma-separated entries: the first is shown and stored
		// when off, the second when on. With "Male,Female" an unchecked switch stores "Male".
		final String[] valuesArray = field.getValues().split(",");
		View view = getLayoutInflater(savedInstanceState).inflate(R.layout.form_row_switch,null);
		TextView textView = (TextView)view.findViewById(R.id.textView);
		textView.setTextColor(textColor);
		Switch switchView =(Switch)view.findViewById(R.id.switchWidget);
		textView.setText(field.getLabel());
		switchView.setTextOff(valuesArray[0]);
		switchView.setTextOn(valuesArray[1]);
		// The current state is stored right away so a switch the user never touches is still
		// submitted.
		if (switchView.isChecked()) {
			form.addFormValue(field,valuesArray[1]);
		} else {
			form.addFormValue(field,valuesArray[0]);
		}
		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					form.addFormValue(field,valuesArray[1]);
				} else {
					form.addFormValue(field,valuesArray[0]);
				}
			}
		});	
		
		return view;
	}
	
	private View getSpinnerRow(Bundle savedInstanceState, final DataCollectionFieldTO field) {
		// Each comma-separated entry becomes one list item, and the position reported on selection
		// indexes back into this array.
		final String[] valuesArray = field.getValues().split(",");
		View view = getLayoutInflater(savedInstanceState).inflate(R.layout.form_row_spinner,null);
		TextView textView = (TextView)view.findViewById(R.id.textView);
		textView.setText(field.getLabel());
		textView.setTextColor(textColor);
		Spinner spinner = (Spinner)view.findViewById(R.id.spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1,valuesArray);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			                                   @Override
			                                   public void onItemSelected(AdapterView<?> parent, View view,
			                                                              int position, long id) {
			                                	   form.addFormValue(field,valuesArray[position]);
			                                   	// Recolors the view showing the selected item to
			                                   	// match the form; it may not exist yet, hence the
			                                   	// null check.
			                                   	TextView selectedText = (TextView) parent.getChildAt(0);
			                                   	if (selectedText != null) {
			                                		   selectedText.setTextColor(textColor);
			                                   	}
			                                   }

			                                   @Override
			                                   public void onNothingSelected(AdapterView<?> parent) {
			                                       // Dropping the value makes a required list field
			                                       // fail validation until an item is selected again.
			                                       form.removeFormValue(field);
			                                   }

			                               });
		return view;
	}
	
	
	/**
	 * Only non-blank text is added. A blank field has any earlier value removed from the form.
	 */
	private void updateTextData() {
		for (DataCollectionFieldTO field : textValues.keySet()) {
			EditText text = textValues.get(field);
			String textValue = text.getText().toString();
			if (textValue != null && textValue.trim().length() > 0) {
				// The original text is stored, not the trimmed one, so " Ann " keeps its spaces.
				form.addFormValue(field, text.getText().toString());
			} else {
				form.removeFormValue(field);
			}
		}
	}


	@Override
	public void onValidateError(String title, String message) {
		// Called by validateData with the first problem found; the alert leaves the form open for
		// correction.
		AlertService.presentAlert(getActivity(), title, message);
	}
	
}
