package com.zenvevia.amp.lib.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;

/**
 * Determines if the app is in Connected Mode, Local Mode or Offline Mode.  This information is
 * surfaced via the getCurrentMode(), isOperationAllowedAndShowAlert(), and handleTimeout() methods.
 */
public class ConnectionModeService {

	//Constants
	private final static String TAG = "ConnectionModeService";
	/**
	 * Read once when the instance is built, so the service cannot be created before
	 * LibraryApplication.context has been set.
	 */
	private Context ctx = LibraryApplication.context;
	
	//Connectivity Modes (Connected, Local and Offline)
	public final static int CONNECTED_MODE = 1;
	public final static int LOCAL_MODE = 2;
	public final static int OFFLINE_MODE = 3;
	private int currentMode;

	/**
	 * Constructor that determines connectivity mode
	 */
	public ConnectionModeService() {
		// The mode is fixed at construction; a later network change is not seen unless
		// determineConnectionMode() runs again.
		determineConnectionMode();
	}
	
	/**
	 * Determines which current connection mode the app is in
	 * - Local Mode if set by the handleTimeout() method
	 * - Offline Mode if the network is unavailable
     * - Connected Mode if the network is available
	 */
	private void determineConnectionMode() {
		
		// Local Mode is sticky: once handleTimeout() sets it, re-evaluating never returns to
		// Connected or Offline on this instance.
		if (currentMode != LOCAL_MODE) {
			boolean haveConnection = ConnectivityService.networkAvailable();
			
			if (!haveConnection) {
				currentMode=OFFLINE_MODE;
				Log.d(TAG, "Setting connection mode: Offline Mode");
			} else {
				currentMode=CONNECTED_MODE;
				Log.d(TAG, "Setting connection mode: Connected Mode");
			}
		}	
	}
	
	/**
	 * Current connectivity mode of the application: Connected, Local or Offline
	 * @return Current mode
	 */
	public int getCurrentMode() {
		return currentMode;
	}
	
	/**
	 * Returns true if the current connectivity mode is Connected mode, false otherwise.
	 * @return boolean
	 */
	public boolean isConnectedMode() {
		return (currentMode == CONNECTED_MODE);
	}
	
	/**
	 * Sets the connection mode to Local Mode
	 */
	public void handleTimeout() {
		// Overrides whatever the network check found, and determineConnectionMode() will then
		// leave it untouched.
		currentMode = LOCAL_MODE;
		Log.d(TAG, "Setting connection mode: Local Mode");
	}	
	
	/**
	 * Display an alert Dialog to the user with the reasons why a feature is not available.
	 * 
	 * @param act   		Parent Activity 
	 * @param featureName   Name of the unavailable feature
	 */
	private void showOperationModeAlert(Activity act, String featureName) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(getFeatureTitleString());
		builder.setMessage(getFeatureMessageString(act, featureName));
		builder.setPositiveButton(R.string.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					dialog.dismiss();
				}
		});
		builder.show();
	}

	/**
	 * If a feature is not allowed to be displayed given current connectivity context, an 
	 * an Alert will be shown to the user.
	 * 
	 * @param act   	Parent Activity 
	 * @return whether the operation is allowed
	 */
	public boolean isOperationAllowedAndShowAlert(Activity act, String featureName) {

		Log.d(TAG, "Reached IsOperationAllowedAndShowAlert method.");
		boolean allowed = true;			
		// Both Local and Offline Mode block the feature; only Connected Mode passes without
		// showing an alert.
		if(currentMode != CONNECTED_MODE) {
			showOperationModeAlert(act, featureName);	
			allowed = false;
		} 
		return allowed;
	}

	/**
	 * Constructs the title of the feature Alert message
	 * @return Title message
	 */
	private String getFeatureTitleString() {

		String modeTitle = null;
		// In Connected Mode neither case matches, so the title stays null and the dialog gets no
		// title string.
		switch(currentMode) {
		case LOCAL_MODE:
			modeTitle = ctx.getString(R.string.local_mode);
			break;
		case OFFLINE_MODE:
			modeTitle = ctx.getString(R.string.offline_mode);
		}
		return (modeTitle != null) ? String.format(ctx.getString(R.string.mode_feature_title), modeTitle) : null;
	}

	/**
	 * Constructs the detailed body of the feature unavailable Alert message
	 * @return Body of message
	 */
	private String getFeatureMessageString(Activity act, String featureName) {

		String modeTitle = null;
		String modeCause = null;
		String modeRemedy = null;

		// In Connected Mode all three parts stay null and String.format renders them as the text
		// "null"; callers only reach this outside Connected Mode.
		switch(currentMode) {
		case LOCAL_MODE:
			modeTitle = ctx.getString(R.string.local_mode);
			modeCause = ctx.getString(R.string.local_mode_cause);
			modeRemedy = ctx.getString(R.string.local_mode_remedy);
			break;
		case OFFLINE_MODE:
			modeTitle = ctx.getString(R.string.offline_mode);
			modeCause = ctx.getString(R.string.offline_mode_cause);
			modeRemedy = ctx.getString(R.string.offline_mode_remedy);
		}
		// The format string takes four arguments in this order: feature name, mode title, cause,
		// remedy.
		return String.format(act.getString(R.string.mode_feature_message), 
				featureName, modeTitle, modeCause, modeRemedy) ;
	}
	
	/**
	 * Constructs the body of the startup message for the current mode
	 * @return Body of message, or null in Connected Mode
	 */
	public String getStartupMessage() {

		String startupMessage;
		switch(currentMode) {
		case LOCAL_MODE:
			// The startup message reuses the same remedy text shown in the feature-unavailable
			// alert for that mode.
			startupMessage = String.format(ctx.getString(R.string.entering_local_mode_message), 
					ctx.getString(R.string.local_mode_remedy));
			break;
		case OFFLINE_MODE:
			startupMessage = String.format(ctx.getString(R.string.entering_offline_mode_message), 
					ctx.getString(R.string.offline_mode_remedy));
			break;
		default:
			startupMessage = null;
		}
		return startupMessage;
	}
	
	/**
	 * Constructs the title of the startup message for the current mode
	 * @return Title of message, or null in Connected Mode
	 */
	public String getStartupMessageTitle() {

		String modeTitle = null;
		switch(currentMode) {
		case LOCAL_MODE:
			modeTitle = ctx.getString(R.string.local_mode);
			break;
		case OFFLINE_MODE:
			modeTitle = ctx.getString(R.string.offline_mode);
		}
		return (modeTitle != null) ? String.format(ctx.getString(R.string.entering_mode_title), modeTitle) : null;
	}
}
