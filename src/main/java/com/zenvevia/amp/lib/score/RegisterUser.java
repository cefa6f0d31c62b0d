/*
 * Runs the scoring registration flow. It decides whether to prompt, then offers Facebook, email
 * entry or no registration, and posts the user's details to the scoring service in the background.
 * Every path ends in a call to the onRegisteredListener, so the caller continues whether or not
 * the user registered. A prompt counter, the saved name and email, a registered flag and a random
 * registration id are kept in the "ScoringPrefs" shared preferences.
 */
package com.zenvevia.amp.lib.score;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.messaging.Messaging;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.facebook.MyFacebookManagerFragment;
import com.zenvevia.amp.lib.util.EmailValidator;
import com.facebook.widget.LoginButton;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.UUID;

public class RegisterUser {
	private static final String TAG = "RegisterUser";
	private static final String SCORING_PREFS = "ScoringPrefs";
	private static final String IS_REG_PREF = "IsRegistered";
	private static final String NAME_PREF = "Name";
	private static final String EMAIL_PREF = "Email";
	private static final String REG_ID_PREF = "RegistrationId";	
	private static final String REG_SHOW_COUNT = "RegistrationPromptCounter";
	/**
	 * The counter cycles through 0 to 4, and a prompt is only considered at 0. Calls see 0, 1, 2,
	 * 3, 4, then 0 again, so one call in five can prompt.
	 */
	private static final int COUNT_BETWEEN_REGISTRATION_PROMPT = 5;
	
	/**
	 * Set by the public entry points and read later by dialog callbacks, so an entry point must
	 * run before any dialog appears; a later call replaces them.
	 */
	private FragmentActivity activity;
	private onRegisteredListener listener;
	/**
	 * Cancelling a dialog still completes the flow, so the caller proceeds as if the user had
	 * declined.
	 */
	private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface d) {
			listener.onRegistered();
		}
	};
	/**
	 * Filled by Guice field injection, so helper and hostProvider are only set when the instance
	 * comes from the injector.
	 */
	@Inject private FacebookHelper helper;
	@Inject private HostProvider hostProvider;
	
	/**
	 * Shows a dialog for registering, or not registering
	 * Depending on the values for registrationOptions
	 * method will call one onRegister* method of the listener 
	 * at the end
	 * @param registrationOptions - comma separated string of register options
	 * Valid values: Facebook, Email, None
	 * @param listener - listener that implements onRegisteredListener for completion
	 */
	public void showRegistrationDialog(String registrationOptions, FragmentActivity activity, 
			onRegisteredListener listener) {
		Log.d(TAG, "show registration dialog");
		
		//only show prompt every so often
		if (shouldShowRegisterDialog()) {	
			this.activity = activity;
			this.listener = listener;
			
			SharedPreferences settings = LibraryApplication.context.getSharedPreferences(SCORING_PREFS,
				    Context.MODE_PRIVATE);		
			
			// With no saved email and no registered flag, the prompt is shown. A saved email
			// re-sends registration silently, which retries an attempt the server did not accept.
			// Otherwise the flow just continues.
			boolean registered = settings.getBoolean(IS_REG_PREF, false);
			String name = settings.getString(NAME_PREF, null);
			String email = settings.getString(EMAIL_PREF, null);
			
			//show registration prompt
			if (!registered && email == null) {
				Log.d(TAG, "show registration prompt");
				showRegisterPrompt(registrationOptions);			
			} else if (email != null) { //register silently
				Log.d(TAG, "already attempted to register, register silently");
				RegisterTask task = new RegisterTask(email, name);
				task.execute();
				
				// The listener fires as soon as the task is queued, without waiting for the
				// network.
				listener.onRegistered();			
			} else {
				listener.onRegistered();
			}
		} else {
			listener.onRegistered();		
		}
		
		// Runs on every call, eligible or not, which is what advances the one-in-five cycle.
		incrementRegistrationPromptCount();
	}
	
	/**
	 * A missing counter reads as 0, so the very first call is eligible.
	 */
	private boolean shouldShowRegisterDialog() {
		SharedPreferences settings = LibraryApplication.context.getSharedPreferences(SCORING_PREFS,
			    Context.MODE_PRIVATE);	
		
		int i = settings.getInt(REG_SHOW_COUNT, 0);
		return i % COUNT_BETWEEN_REGISTRATION_PROMPT == 0;
	}
	
	/**
	 * The stored value is already reduced modulo five, so it never grows. apply() updates the
	 * in-memory preferences at once, so the next read sees the new value.
	 */
	private void incrementRegistrationPromptCount() {
		SharedPreferences settings = LibraryApplication.context.getSharedPreferences(SCORING_PREFS,
			    Context.MODE_PRIVATE);		
		int i = settings.getInt(REG_SHOW_COUNT, 0);
		
		Editor edit = settings.edit();		
		edit.putInt(REG_SHOW_COUNT, (i+1) % COUNT_BETWEEN_REGISTRATION_PROMPT);
		edit.apply();
	} 
	
	/**
	 * Ensures a registration id exists, so a later registration reuses it, then continues
	 * immediately.
	 */
	public void handleDontRegister(FragmentActivity activity, onRegisteredListener listener) {
		this.activity = activity;
		this.listener = listener;
		
		createRegistrationId();
		listener.onRegistered();
	}
	
	/**
	 * A name under two characters or an email that EmailValidator rejects shows a toast and leaves
	 * the dialog open. Only valid input registers and dismisses it.
	 */
	private void handleRegisterButton(View view, Dialog dialog) {
		EditText name = (EditText) view.findViewById(R.id.name);
		EditText email = (EditText) view
				.findViewById(R.id.email);
		if (name.getText().toString().length() < 2) {
			Toast.makeText(activity,
					R.string.invalid_name,
					Toast.LENGTH_LONG).show();
		} else if (!EmailValidator
				.isValidEmailAddress(email.getText()
						.toString())) {
			Toast.makeText(activity,
					R.string.invalid_email,
					Toast.LENGTH_LONG).show();
		} else {				
			handleRegister(email.getText().toString(),
					name.getText().toString());
			dialog.dismiss();
		}
	}
	
	/**
	 * Options are matched as case-insensitive substrings, so "Facebook, None" enables both. Email
	 * alone goes straight to the entry form. When Facebook is allowed and a session is already
	 * open, a yes/no question comes first, and "No" falls back to the standard dialog with
	 * Facebook hidden.
	 */
	private void showRegisterPrompt(final String registrationOptions) {
		String s = registrationOptions.toLowerCase();
		final boolean hasFbLogin = s.contains("facebook");
		final boolean hasManualLogin = s.contains("email");
		final boolean hasNoLogin = s.contains("none");
		
		if (hasManualLogin && !hasFbLogin && !hasNoLogin) {
			//only manual login
			showUserDataDialog();
		} else {
			if (hasFbLogin && helper.hasOpenSession()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.register_with_facebook);  
				builder.setNegativeButton(
					R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int id) {
							showStandardRegistrationDialog(false, hasManualLogin, hasNoLogin);										
						}
					});

				builder.setPositiveButton(
					R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int id) {
							registerWithFacebook();
						}
					});
			builder.setOnCancelListener(cancelListener);
			builder.show();
			} else {
				showStandardRegistrationDialog(hasFbLogin, hasManualLogin, hasNoLogin);
			}
		}
	}
	
	/**
	 * Shows only the buttons whose flags are set, and each button dismisses the dialog after
	 * starting its path. The prompt text comes from the app domain setting, falling back to the
	 * bundled string.
	 */
	private void showStandardRegistrationDialog(boolean hasFbLogin, boolean hasManualLogin, boolean hasNoLogin) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);		
		LayoutInflater inflater = activity.getLayoutInflater();
		
		View view = inflater.inflate(R.layout.dialog_score_register, null);
		
		TextView prompt = (TextView)view.findViewById(R.id.prompt);
		prompt.setText(LibraryApplication.getAppDomainSetting("scorecardregistrationprompttext", 
				activity.getString(R.string.score_register_text)));		
		
		builder.setView(view);		
		final AlertDialog dialog = builder.create();		
		dialog.setOnCancelListener(cancelListener);
		
		LoginButton fbButton = (LoginButton)view.findViewById(R.id.facebook_button);
		if (hasFbLogin) {
			setupRegisterFacebook(fbButton, dialog);
		} else {				
			fbButton.setVisibility(View.GONE);				
		}
		
		Button manualButton = (Button)view.findViewById(R.id.manual_button);	
		if (hasManualLogin) {
			manualButton.setVisibility(View.VISIBLE);
			manualButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showUserDataDialog();
					dialog.dismiss();
					
				}
			});
		} else {
			manualButton.setVisibility(View.GONE);
		}
		
		Button dontRegisterButton = (Button)view.findViewById(R.id.dont_reg_button);	
		if (hasNoLogin) {
			dontRegisterButton.setBackgroundColor(LibraryApplication.context.getResources().getColor(R.color.red));
			dontRegisterButton.setVisibility(View.VISIBLE);
			dontRegisterButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {								
					handleDontRegister(activity, listener);
					dialog.dismiss();
				}
			});
		} else {
			dontRegisterButton.setVisibility(View.GONE);
		}
		
		dialog.show();
	}
	
	/**
	 * A headless fragment is added to the activity and attached to the login button, so login
	 * results reach the helper. Once a session opens, the listener registers with the Facebook
	 * email and name and closes the dialog if it is still showing.
	 */
	private void setupRegisterFacebook(LoginButton fbButton, final AlertDialog dialog) {
		fbButton.setVisibility(View.VISIBLE);
		helper.setStateChangeListener(new FacebookHelper.FacebookStateChangeListener() {
			
			public void onStateChange(boolean sessionIsOpen) {
				if (sessionIsOpen) {
					//facebook user just logged in
					registerWithFacebook();
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}

			@Override
			public void setupUI() {			
			}
		});
		
		
		fbButton.setApplicationId(FacebookHelper.getAppId());        
		fbButton.setReadPermissions(Arrays.asList("public_profile", "email")); 
		MyFacebookManagerFragment frag = MyFacebookManagerFragment.newInstance(activity, helper);
		activity.getSupportFragmentManager().beginTransaction().add(frag, "FacebookManagerFragment").commit();
		fbButton.setFragment(frag);  
	}
	
	private void registerWithFacebook() {
		handleRegister(helper.getEmail(), helper.getLoginName());
	}
	
	private void showUserDataDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);		
		LayoutInflater inflater = activity.getLayoutInflater();
		final View view = inflater.inflate(R.layout.dialog_score_user_data, null);
		
		builder.setView(view);		
		//only set positive button here, we will override the click listener later
		//so the user can enter bad data and prevent the dialog from closing
		builder.setPositiveButton(
			R.string.register_button,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					// do nothing - we will set it to something later, and override
				}
			});
		builder.setOnCancelListener(cancelListener);
		
		// getButton only returns the button once the dialog is shown, which is why show() comes
		// before the listener is replaced.
		final AlertDialog dialog = builder.show();
		Button registerButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleRegisterButton(view, dialog);				
			}
		});
	}
	
	/**
	 * Queues the background request and hands control back to the listener at once.
	 */
	private void handleRegister(String email, String name) {
		RegisterTask registerTask = new RegisterTask(email, name);
		registerTask.execute();
		
		listener.onRegistered();
	}
	
	/**
	 * Saves the name and email whatever the outcome, but sets the registered flag only on success.
	 * After a failure, the saved email makes a later eligible call retry silently.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Boolean> {
		private String email;
		private String name;
		
		public RegisterTask(String email, String name) {
			this.email = email;
			this.name = name;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			
			String registerUrl = hostProvider.getScoringServiceUrl() + 
					"api/Register";
			HttpAmpService svc = new HttpAmpService(registerUrl);
			// getRegistrationId creates and commits an id if none exists, so the request carries
			// the id that is stored locally.
			UserRegisterTO to = new UserRegisterTO(email, name, getRegistrationId());
			svc.sendRequestOnly(to);
			
			SharedPreferences settings = LibraryApplication.context.getSharedPreferences(SCORING_PREFS,
				    Context.MODE_PRIVATE);
			Editor editor = settings.edit();
			editor.putString(NAME_PREF, name);
			editor.putString(EMAIL_PREF, email);
			String id = settings.getString(REG_ID_PREF, "");
			
			//registration id will already be filled if user pressed "Don't Register" button
			//in the dialog
			if (id.equals("")) {
				editor.putString(REG_ID_PREF, UUID.randomUUID().toString());
			}
			
			if (svc.isSuccess()) {
				success = true;
				editor.putBoolean(IS_REG_PREF, true);				
			} else {
				Log.d(TAG, "no success registering");
			}
			
			editor.commit();
			
			return success;
		}		
	}
	
	/**
	 * Request body holding the contact details, the app domain id, the GCM push id from Messaging
	 * and the local registration id.
	 */
	private class UserRegisterTO {		
		public String pushNotificationId;
		public String email;
		public String fullName;
		public int appId;
		public String pushType;
		public String id;		
		
		public UserRegisterTO(String email, String fullName, String id) {
			this.email = email;
			this.fullName = fullName;
			// Integer.parseInt throws NumberFormatException if the app domain id is not a plain
			// integer.
			this.appId = Integer.parseInt(AppDomain.getAppDomainID());
			this.pushType = "GCM";
			this.id = id;
			this.pushNotificationId = Messaging.getRegistrationId();
		}
	}
	
	/**
	 * Returns the stored id, first creating and committing a random UUID when it is absent or
	 * empty.
	 */
	private static String createRegistrationId() {
		SharedPreferences settings = LibraryApplication.context.getSharedPreferences(SCORING_PREFS,
			    Context.MODE_PRIVATE);
		
		Editor editor = settings.edit();
		String r = settings.getString(REG_ID_PREF, "");
		
		//no id stored yet, so create one now
		if (r.equals("")) {
			r = UUID.randomUUID().toString();
			editor.putString(REG_ID_PREF, r);		
			editor.commit();				
		} else {
			r = settings.getString(REG_ID_PREF, "");
		}	
		
		return r;
	}
	
	/**
	 * An absent or empty id triggers creation, so callers get a UUID string.
	 */
	public static String getRegistrationId() {
		SharedPreferences settings = LibraryApplication.context.getSharedPreferences(SCORING_PREFS,
			    Context.MODE_PRIVATE);
		
		String id = settings.getString(REG_ID_PREF, "");
		if (id.equals("")) {
			id = createRegistrationId();
		}
		
		return id;
	}
	
	/**
	 * Called on cancel and skip as well as after registering, so implementers cannot tell which
	 * happened.
	 */
	public interface onRegisteredListener {
		/**
		 * Call back method for when registration screen is dismissed
		 */
		public void onRegistered();
	}
}
