/*
 * Shows a choice page whose buttons either pick an app domain and open LoadingActivity, or open a
 * website in a browser. One shared listener maps the clicked view's id to an app id read from
 * integer resources.
 */
package com.zenvevia.amp.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zenvevia.amp.lib.base.AMPActivity;

public class StartMenuActivity extends AMPActivity {

	private static final String TAG = "StartMenuActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before findViewById can find the background view and the buttons.
		setContentView(R.layout.choice_page);
		View layout = findViewById(R.id.linearLayout);
		layout.setBackgroundResource(R.drawable.choice_bkg);
		
		setupButtons();
	}
	
	private void goToUrl (String url) {
        // An ACTION_VIEW intent for the parsed URL lets the system choose the app that opens it.
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // The website address comes from a string resource and is read on every click.
            String button = getResources().getString(R.string.button_website);
            // Zero means no app was chosen, so a button whose integer resource is 0 does nothing.
            int appID = 0;
            
            //Switch on button ID
            int buttonId = v.getId();
            if (buttonId == R.id.choiceBtn1) {
            	appID = getResources().getInteger(R.integer.start_menu_bttn1);
            }
            else if (buttonId == R.id.choiceBtn2) {
                appID = getResources().getInteger(R.integer.start_menu_bttn2);
            }
            else if (buttonId == R.id.choiceBtn3) {
            	appID = getResources().getInteger(R.integer.start_menu_bttn3);
            }
            else if (buttonId == R.id.choiceBtn4) {
            	appID = getResources().getInteger(R.integer.start_menu_bttn4);
            } else {
            	//website
            	goToUrl(button);
            }         
            
            //App ID has been set, continue on the properly AppDomain
            if (appID != 0) {
            	// The chosen id is stored as a string before LoadingActivity starts with
            	// is_sub_loading set to true.
            	AppDomain.setAppDomainID(Integer.toString(appID));
            	final Intent intent = new Intent().setClass(getApplicationContext(), LoadingActivity.class);
            	intent.putExtra("is_sub_loading", true);
            	startActivity(intent);	
            }     	
        }
    };
    
    private void setupButtons () {
    	// The layout must contain buttons 1 to 3 and the website button, or these calls fail on a
    	// null view.
    	findViewById(R.id.choiceBtn1).setOnClickListener(clickListener);
        findViewById(R.id.choiceBtn2).setOnClickListener(clickListener);
        findViewById(R.id.choiceBtn3).setOnClickListener(clickListener);
        findViewById(R.id.websiteBtn).setOnClickListener(clickListener);
        
        //Some choice pages will have a fourth button
        if (getResources().getBoolean(R.bool.has_more_than_three)) {
        	View button = findViewById(R.id.choiceBtn4);
        	if (button != null) {
        		button.setOnClickListener(clickListener);
        	}
        }        
    }
}
