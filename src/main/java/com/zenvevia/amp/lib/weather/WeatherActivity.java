/*
 * Opens the weather screen by handing a new WeatherFragment to AmpFragmentActivity's onCreate.
 */
package com.zenvevia.amp.lib.weather;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class WeatherActivity extends AmpFragmentActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, new WeatherFragment());
    }
}
