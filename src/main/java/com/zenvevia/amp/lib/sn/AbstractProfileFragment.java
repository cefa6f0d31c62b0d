/*
 * Builds a social-network profile screen. When the view is created it hides the profile section
 * outside connected mode. Once the activity exists it checks whether social features may be used;
 * if so, it loads the "Content" argument as HTML into the instructions web view and shows or hides
 * the Facebook and Twitter sections from app-domain settings. A Facebook UiLifecycleHelper is
 * created in onCreate and receives each later lifecycle call and activity result, so onCreate must
 * run before those methods. Twitter login results arrive through onActivityResult, which passes
 * the callback URI to the shared TwitterHelper and updates the Twitter views from a Handler
 * message.
 */
package com.zenvevia.amp.lib.sn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.google.inject.Inject;

public class AbstractProfileFragment extends AmpFragment implements AbstractWebviewManager.WebviewManagerDelegate, FacebookHelper.FacebookStateChangeListener{
	
	private final String TAG = "AbstractProfileFragment";
	private String content;
	/**
	 * Assigned only in onCreateView, from Factory; setupContent and checkConnected both read it,
	 * so it stays null until the view exists.
	 */
	ConnectionModeService connectionSvc;
	@Inject
	FacebookHelper helper;
	/**
	 * Created in onCreate; every later lifecycle callback and activity result is forwarded to it
	 * so the Facebook SDK follows this fragment.
	 */
	public UiLifecycleHelper uiHelper;
	
	
	public ConnectionModeService getConnectionSvc() {
		return connectionSvc;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		helper.getSession();
		// Registers this fragment so Facebook login changes reach onStateChange, which is empty
		// here and overridden by subclasses.
		helper.setStateChangeListener(this);
		uiHelper = new UiLifecycleHelper(getActivity(), helper.getStatusCallback());
	    uiHelper.onCreate(savedInstanceState, FacebookHelper.getAppId());
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    uiHelper.onResume();
	}
	 
	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}
	 
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	

	@Override
	public void reloadWebview(String content) {
		// The view is looked up on each call, so this only works after onCreateView has returned a
		// layout containing instructions_text.
		final WebView instructions = (WebView) getView().findViewById(R.id.instructions_text);
				
		// With false, only the in-memory cache is cleared and disk files are kept before the
		// reload.
		instructions.clearCache(false);
		// The base URL points at the app's drawable resources, so relative image paths in the HTML
		// resolve there.
		instructions.loadDataWithBaseURL("file:///android_res/drawable/",content , "text/html", "UTF8", null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int contentView) {
		Log.d(TAG, "onCreateView:"+ rootId);
		View view = super.onCreateView(inflater, container, savedInstanceState, contentView);
		
		// Must be set before setupContent, which asks it whether the app is in connected mode.
		connectionSvc = Factory.getConnectionMode();
		setupContent(view);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setupBackground();
		// Keeps the soft keyboard hidden while this screen is shown.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// When this is false nothing below runs, so the instructions stay empty and both social
		// sections keep their layout visibility.
		boolean allow = checkConnected();
		LinearLayout fbLayout = (LinearLayout)getView().findViewById(R.id.facebook);
		LinearLayout twitterLayout = (LinearLayout)getView().findViewById(R.id.twitter);
		
		if (allow)
		{
			setupInstructions();
			
			// Facebook needs no setup here; only its section's visibility is decided.
			if (!facebookEnabled()){
				fbLayout.setVisibility(View.GONE);
			}
			
			if (twitterEnabled())
				setupTwitter();
			else{
				twitterLayout.setVisibility(View.GONE);
			}
		}
	}
	
	public boolean facebookEnabled(){
		// A missing setting counts as disabled, and Boolean.parseBoolean is true only for "true"
		// in any case, so "yes" or "1" also disable the feature.
		String enabled = LibraryApplication.getAppDomainSetting("facebookenabled");
		return enabled != null && Boolean.parseBoolean(enabled);
	}
	
	public boolean twitterEnabled(){
		String enabled = LibraryApplication.getAppDomainSetting("twitterenabled");
		return enabled != null && Boolean.parseBoolean(enabled);
	}
	
	public boolean checkConnected()
	{	
		return connectionSvc.isOperationAllowedAndShowAlert(getActivity(),"Use of social networking features ");
	}

	protected void setupContent(View view) {

		LinearLayout profileLayout = (LinearLayout) view.findViewById(R.id.profile_layout);
		
		// Layouts without profile_layout skip this; otherwise the profile section is hidden unless
		// the service reports connected mode.
		if (profileLayout != null){
			if (!connectionSvc.isConnectedMode()){
				profileLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private void setupBackground() {
		ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollview);
		setupBackground(scrollView);
	}
	protected void setupInstructions() {
		WebView instructions = (WebView) getView().findViewById(R.id.instructions_text);
		
		if(instructions != null){
			// A colour with zero alpha keeps the web view from painting over the background behind
			// it.
			instructions.setBackgroundColor(0x00000000); 
			instructions.setHorizontalScrollBarEnabled(false);

			// The fragment must have arguments set; a null "Content" leaves the web view unloaded.
			content = getArguments().getString("Content");
			
			Log.d(TAG, "content is " + content);
			
			if (content != null){
				// This fragment is passed to getHtmlContent along with the content and the
				// "profile" context, and the returned HTML is loaded below.
				WebViewManager wvMan = new WebViewManager(rootId);
				final String data = wvMan.getHtmlContent(this, content, true, "profile");

				loadWebviewContent(data);
			}
		}
	}
	
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 
		 Log.i(TAG, "onActivityResult: resultCode" + resultCode + " requestCode: " + requestCode);
		 
		 // Every result goes to Facebook first, whatever its code; the Twitter branch runs only
		 // for RESULT_OK with TwitterHelper.LOGIN_REQUEST.
		 uiHelper.onActivityResult(requestCode,resultCode,data);
         Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
         
         if (resultCode == Activity.RESULT_OK && requestCode == TwitterHelper.LOGIN_REQUEST)
         {
        	 String url = data.getStringExtra("Url");
        	 
        	 Uri uri = Uri.parse(url);
        	 
        	 if (uri != null && uri.toString().startsWith("amp://twitter")){
	        	 // The helper reports the outcome as a message: arg1 == 1 means logged in, and any
	        	 // other value updates the views as logged out, never as a failure.
	        	 Handler handler = new Handler(){
	     			@Override
	     			public void handleMessage (Message msg){
	     				super.handleMessage(msg);
	     				boolean loggedIn = false;
	     				if (msg.arg1 == 1){
	     					loggedIn = true;
	     				}  				
	     				updateTwitterElements(loggedIn, false);
	     			}
	     		};
	     		
	        	 TwitterHelper.sharedHelper(getActivity()).handleLoginCallback(uri,handler);
        	 }
         }  
	 }
	 
	protected void setupTwitter() {
		
		// The initial status and button text follow the shared helper's current login flag.
		if (TwitterHelper.sharedHelper(getActivity()).loggedIn)
		{
			updateTwitterElements(true, false);
		}
		else{
			updateTwitterElements(false, false);
		}
		
		Button twitterButton = (Button)getView().findViewById(R.id.twitter_button);
		// The flag is read again on each click, so the same button logs out when signed in and
		// starts a login otherwise.
		twitterButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){	
				if (TwitterHelper.sharedHelper(getActivity()).loggedIn){
					logoutTwitter();
				}
				else{
					loginTwitter();
				}
			}

		});
	}
	
	protected void logoutTwitter(){
		TwitterHelper.sharedHelper(getActivity()).logout();
		updateTwitterElements(false, false);
	}
	
	protected void loginTwitter(){
		// The login attempt is recorded in analytics before the shared helper is called with the
		// app's package name.
		AnalyticsManager.twitterLogin();
		TwitterHelper.sharedHelper(getActivity()).login(this, LibraryApplication.context.getPackageName());
	}
	
	/**
	 * failure counts only when loggedIn is false: it puts the failure message in the status and
	 * leaves the button text as it was, so (false, true) shows the message with the previous
	 * label.
	 */
	protected void updateTwitterElements(boolean loggedIn, boolean failure){
		TextView twitterStatus = (TextView)getView().findViewById(R.id.twitter_status);
		
		Button twitterButton = (Button)getView().findViewById(R.id.twitter_button);
		if (loggedIn){
			// The label string and the username are joined directly, so any separating space must
			// come from the resource.
			twitterStatus.setText(getString(R.string.logged_in_as_label) + TwitterHelper.sharedHelper(getActivity()).getUsername());
			twitterButton.setText(getString(R.string.logout_button_label));
		}
		else{
			twitterStatus.setText("");
			if (failure){
				twitterStatus.setText(getString(R.string.login_failed_message));
			}
			else{
				twitterButton.setText(getString(R.string.login_button_label));
			}
		}
	}
	
	/**
	 * Unlike reloadWebview, this loads without clearing the cache first; both use the same
	 * drawable base URL.
	 */
	public void loadWebviewContent(final String content) {

		final WebView webview = (WebView) getView().findViewById(R.id.instructions_text);

		webview.loadDataWithBaseURL("file:///android_res/drawable/",content, "text/html", "UTF8", null);
	}
	
	/**
	 * Gives subclasses access to the injected Facebook helper.
	 */
	protected FacebookHelper getFacebookHelper(){
		return helper;
	}
	
	/* (non-Javadoc)
	 * @see com.zenvevia.amp.lib.sn.facebook.FacebookHelper.FacebookStateChangeListener#onStateChange(boolean)
	 */
	@Override
	public void onStateChange(boolean loggedIn) {
	}

	/* (non-Javadoc)
	 * @see com.zenvevia.amp.lib.web.AbstractWebviewManager.WebviewManagerDelegate#setupUI()
	 */
	@Override
	public void setupUI() {
	}

	/* (non-Javadoc)
	 * @see com.zenvevia.amp.lib.web.AbstractWebviewManager.WebviewManagerDelegate#onStartImageDownload()
	 */
	@Override
	public void onStartImageDownload() {
	}

	/* (non-Javadoc)
	 * @see com.zenvevia.amp.lib.web.AbstractWebviewManager.WebviewManagerDelegate#onCompleteImageDownload()
	 */
	@Override
	public void onCompleteImageDownload() {
	}
}
