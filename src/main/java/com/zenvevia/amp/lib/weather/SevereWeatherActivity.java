/*
 * Screen that shows the current severe-weather alert text and, where the is_pbn boolean resource
 * is true, a checkbox that turns alert polling on or off. The checkbox starts or stops
 * WeatherAlertService and stores the choice in default shared preferences under alertsEnabled. The
 * static isAlertsEnabled and setAlertsEnabled read and write that key through the application
 * context, so AlertReceiverActivity can check it without an instance. The alert text comes from an
 * intent extra, and the sponsor bar runs while the screen is resumed.
 */
package com.zenvevia.amp.lib.weather;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.google.inject.Inject;

public class SevereWeatherActivity extends AMPActivity implements CompoundButton.OnCheckedChangeListener {
		
	public static final String ALERTS_ENABLED_KEY = "alertsEnabled";
		
	/**
	 * With a default of true, alerts count as enabled until the user first unchecks the box.
	 */
	public static final boolean ALERTS_ENABLED_DEFAULT = true;
	
	private static final String TAG = "SevereWeatherActivity";
	
	private TextView mAlertsView;
	
	private CheckBox mAlertsCheckBox;
		
	@Inject
	SponsorService sponsorService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.severe_weather);
		this.setTitle(getString(R.string.weather_alert_header));

		View layout = findViewById(R.id.scrollview);
		setupBackground(layout);
		
		mAlertsView = (TextView) findViewById(R.id.alerts_calc_main);

		mAlertsCheckBox = (CheckBox) findViewById(R.id.alerts_checkbox_enable);

		if (getResources().getBoolean(R.bool.is_pbn)) {
			// The saved state is applied before the listener is attached, so restoring it does not
			// start or stop the service.
			mAlertsCheckBox.setChecked(isAlertsEnabled());

			mAlertsCheckBox.setOnCheckedChangeListener(this);
		} else {
			mAlertsCheckBox.setVisibility(View.GONE);
		}

		String alertDetails = getIntent().getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS");
		// A missing extra becomes the empty string, so updateView shows the no-alerts text instead
		// of failing on null.
		if (alertDetails!=null) {
			updateView(alertDetails);
		} else {
			updateView("");
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();
        sponsorService.checkSponsorBarAndShow(findViewById(R.id.sponsor_bar), this, 0);
    }
	
    @Override
    public void onPause() {
        super.onPause();
        sponsorService.pauseSponsorBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
	void updateView(String alert) {
		// Whitespace-only details also count as no alerts: "  " trims to length 0.
		if (alert.trim().length()==0) {
			Log.d(TAG, "no alerts");
			mAlertsView.setText(getString(R.string.no_alerts_text));
		} else {
			Log.d(TAG, "have alerts");
			mAlertsView.setText(alert);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			startService(new Intent(this, WeatherAlertService.class));
		} else {
			stopService(new Intent(this, WeatherAlertService.class));
		}
		// The service is started or stopped first, then the choice is stored; commit writes it
		// before returning.
		setAlertsEnabled(isChecked);
	}
	
	public static boolean isAlertsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(LibraryApplication.context).getBoolean(ALERTS_ENABLED_KEY, ALERTS_ENABLED_DEFAULT);
    }
    
    public static void setAlertsEnabled(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(LibraryApplication.context).edit().putBoolean(ALERTS_ENABLED_KEY, enabled).commit();
    }

}
