package com.zenvevia.amp.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenvevia.amp.lib.base.AmpFragment;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * Shows text size and sound options, loaded from and saved to the "ttt_prefs" preferences file.
 */
public class SettingsFragment extends AmpFragment {
	
	private static final String TAG = "SettingsActivity";
	
	//Keys for shared preferences
	public static final String TEXT_PREF_NAME = "savedTextOption";
	public static final String SOUND_PREF_NAME = "savedSoundToggle";
	public static final String TEXT_SIZE_SOUND_PREFS = "ttt_prefs";
	public static final String SMALL_TEXT = "small"; 
	public static final String MEDIUM_TEXT = "medium"; 
	public static final String LARGE_TEXT = "large"; 

	private SharedPreferences mPrefs; //holds the user's selected preferences
	
	
	//Text sizes from the app domain settings
	private String textSizeSmall; 
	private String textSizeMedium; 
	private String textSizeLarge; 

	private boolean soundOn;
	private String textOption;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.settings);
		// Requires a "Name" argument; with no arguments bundle this throws.
		String activityName = this.getArguments().getString("Name");
		getActivity().setTitle(activityName); //sets name of activity in the header bar at the top
		
		getTextSizes();
		setupBackground(view);
		
		
		//Now we set up our shared preferences. This allows us to persist some settings set by the user and maintain them across orientation changes
		mPrefs = getActivity().getSharedPreferences(TEXT_SIZE_SOUND_PREFS, Context.MODE_PRIVATE);
		//apply default values to these options in case they have for some reason have not been set
		textOption = mPrefs.getString(TEXT_PREF_NAME, MEDIUM_TEXT);
		soundOn = mPrefs.getBoolean(SOUND_PREF_NAME, true); //sound is on by default

		
		handleTextSettings(view);
		handleSoundSettings(view);

		return view;
	}

	// Handles radio button settings for Text Sizes
	private void handleTextSettings(View view) {
		//Grab all the text radio buttons and their group
		RadioGroup textRadioGroup = (RadioGroup) view.findViewById(R.id.text_settings_group);		
		final RadioButton smallButton = (RadioButton) view.findViewById(R.id.small_text_radio);
		final RadioButton midButton = (RadioButton) view.findViewById(R.id.medium_text_radio);
		final RadioButton largeButton = (RadioButton) view.findViewById(R.id.large_text_radio);
		
		//Using a private variable, we can maintain the checked state of a radio button through orientation changes.
		if(textOption.equalsIgnoreCase(SMALL_TEXT)){
			smallButton.setChecked(true);
		}else if(textOption.equalsIgnoreCase(MEDIUM_TEXT)){
			midButton.setChecked(true);
		}else{
			largeButton.setChecked(true);
		}
		
		//Set up a Listener for the radio group that will tell us if something has changed for the Text settings
		textRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {          
			//grab our user's selection, update the private member variable
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(smallButton.isChecked()){
					textOption = SMALL_TEXT;
				}else if(midButton.isChecked()){
					textOption = MEDIUM_TEXT;
				}else if(largeButton.isChecked()){
					textOption = LARGE_TEXT;
				}else{
					Log.w(TAG, "Do not reach here");
				}
				Log.d(TAG, "Selected Radio Button: " + textOption);
			}

		});
	}
	
	//Handles sound toggle button
	private void handleSoundSettings(View view) {
		final Switch soundSwitch = (Switch) view.findViewById(R.id.sound_switch);
		if(soundOn){
			soundSwitch.setChecked(true);
		}else{
			soundSwitch.setChecked(false);
		}
		// Like the text group, this only updates the field until onPause writes it.
		soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(soundSwitch.isChecked()){
					soundOn = true;
				}else{
					soundOn = false;
				}
			}
		});
	}

	//Reads the text sizes from the app domain settings
    private void getTextSizes() {
		textSizeSmall = LibraryApplication.getAppDomainSetting("TextSizeSmall"); 
		textSizeMedium = LibraryApplication.getAppDomainSetting("TextSizeMedium"); 
		textSizeLarge = LibraryApplication.getAppDomainSetting("TextSizeLarge"); 
    }
    
	/**
	 * Sets up the background of the settings layout.
	 */
	@Override
	public void setupBackground(View view) {
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.settings_layout);
		super.setupBackground(layout);
	}

	//When this fragment transitions into the pause state, we will write out to the preferences the user's selected settings
	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences.Editor ed = mPrefs.edit(); //get the editor
		ed.putString("savedSmallTextSize", textSizeSmall);
		ed.putString("savedMediumTextSize", textSizeMedium);
		ed.putString("savedLargeTextSize", textSizeLarge);
		ed.putString(TEXT_PREF_NAME, textOption);
		ed.putBoolean(SOUND_PREF_NAME, soundOn);
		ed.commit(); //write it out to file to be accessed elsewhere
		
		Log.d(TAG, "preferences file committed.");
	}

}
