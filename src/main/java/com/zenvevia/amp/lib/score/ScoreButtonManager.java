package com.zenvevia.amp.lib.score;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.google.inject.Inject;

import java.util.Map;

/**
 * Connects the score button to the registration flow. Once registration is done the scorecard
 * opens.
 */
public class ScoreButtonManager implements RegisterUser.onRegisteredListener { 
	private static final String TAG = "ScoreButtonManager";
	@Inject private RegisterUser user;
	private int contestId;
	private FragmentActivity activity;
	
	public static void showConnectivityAlert(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.no_network_connection);
		String message = activity.getString(R.string.scoring_feature) + " " + 
				activity.getString(R.string.activity_requires_network_connection);
		builder.setMessage(message);  
		
		builder.setPositiveButton(
				R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	/**
	 * Sets the score button's text when buttonText is given.
	 * The image and color parameters are currently unused.
	 * @param scoreButton - the button
	 * @param buttonText - text for the button; ignored when null or blank
	 */
	public void setScoreButtonUi(Button scoreButton,
			String imagePath, String pressedImagePath, 
			String textColor,
			String pressedTextColor, String buttonText) {
		if (buttonText != null && buttonText.trim().length() > 0) {
			scoreButton.setText(buttonText);
		}		
	}
	
	private void setScoreButtonListener(View scoreButton, final FragmentActivity activity, 
			final int contestId, final String registrationOptions) {			
		scoreButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				if (ConnectivityService.networkAvailable()) {					
					
					// When no registration options are set, the prompt is skipped and the device
					// just receives an anonymous registration id.
					if (registrationOptions != null) {
					user.showRegistrationDialog(registrationOptions, activity, ScoreButtonManager.this);
					} else {
						user.handleDontRegister(activity, ScoreButtonManager.this);
					}
					
				} else {
					showConnectivityAlert(activity);
				}
			}
		});
	}
	
	public static void populateScoreExtras(Intent scorecardIntent, Intent callingIntent) {
		for (String scoreExtra : ScoringManager.scoreExtras) {
			String extra = callingIntent.getStringExtra(scoreExtra);
			if (extra != null) {
				Log.d(TAG, "setting scorecardIntent:" + scoreExtra + ":" + extra);
				scorecardIntent.putExtra(scoreExtra, extra);
			}
		}
		// A missing or non-positive "contestid" falls back to the item's "Id" extra, which may be
		// 0 as well.
		int contestid = callingIntent.getIntExtra("contestid", 0);
		if (contestid > 0) {
			scorecardIntent.putExtra("contestid", contestid);
		} else {
			scorecardIntent.putExtra("contestid", callingIntent.getIntExtra("Id", 0));
		}
		// fall back to the item content when no contest info is given
		String sContestInfo = callingIntent.getStringExtra("contestinfo");
		if (sContestInfo == null) {
			sContestInfo = callingIntent.getStringExtra("Content");
		}
		if (sContestInfo != null) {
			scorecardIntent.putExtra("contestinfo", sContestInfo);	
		}
	}

	@Override
	public void onRegistered() {
		Intent scorecardIntent = new Intent(activity, ScorecardActivity.class);
		populateScoreExtras(scorecardIntent, activity.getIntent());
		// the item's own contest id, which init parsed from its extra properties
		scorecardIntent.putExtra("contestid", contestId);
		activity.startActivity(scorecardIntent);
	}	

	/**
	 * Binds the score button's click listener for the given Activity,
	 * using registration options and contest id from the template settings
	 */
	public void init(FragmentActivity activity, View scoreButton,
			Map<String, String> templateSettings,
			int itemId) {
		this.activity = activity;
		//get registration option from template - if missing, fall back to the app domain setting
		String registrationOptions = templateSettings.get("scorecardregistrationoptions");
		
		// A blank template value counts as missing, the same as null.
		if (registrationOptions == null || registrationOptions.trim().length() == 0) {
			registrationOptions = LibraryApplication.getAppDomainSetting("scorecardregistrationoptions");
		}
		
		try {
			// A missing or non-numeric contestid leaves the field unchanged. It starts at 0 and
			// afterwards holds whatever an earlier init set.
			contestId = Integer.parseInt(templateSettings.get("contestid"));
		} catch (NumberFormatException n) {
		}
		// The item id is used when no positive contest id is available.
		if (contestId <= 0) {
			contestId = itemId;
		}
		setScoreButtonListener(scoreButton, activity, contestId, registrationOptions);		
	}	
}
