/*
 * Fragment that shows current conditions and a five-day forecast, fetched as JSON from the weather
 * host. onCreateView applies the background and colours, builds a no-connection dialog, and then
 * starts two AsyncTasks. Each task builds a URL from the host provider, the fixed API path, its
 * arguments and a lat/lon query, then fetches and parses it in the background. In onPostExecute it
 * fills the views, or shows the dialog when the result is null. The colour fields and
 * useWeatherBackgrounds are set before the tasks start and are read by both of them. The location
 * query is computed once and then cached.
 */
package com.zenvevia.amp.lib.weather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class WeatherFragment extends AmpFragment {
	
	private static final String TAG = "WeatherFragment";
	
	private static final String BACKGROUND_COLOR_SETTING = "WeatherBackgroundColor";
	/**
	 * Used when the fragment arguments have no WeatherBackgroundColor value.
	 */
	private static final String DEFAULT_BACKGROUND_COLOR = "0,0,0,1.0";
	private static final String TEXT_COLOR_SETTING = "WeatherTextColor";
	private static final String SEPARATOR_COLOR_SETTING = "WeatherSeparatorColor";
	private static final String USE_COLOR_SETTING = "UseBackgroundColor";
	private static final String BACKGROUND_IMAGE_SETTING = "WeatherBackgroundImagePath";
	private static final String USE_WEATHER_IMAGES_SETTING = "UseWeatherSpecificBackgroundImages";
	/**
	 * These location keys are read from the fragment arguments, separately from the keys
	 * WeatherAlertService reads from app-domain settings.
	 */
	private static final String USE_CURRENT_LOCATION_SETTING = "UseCurrentWeatherLocation";
	private static final String LATITUDE_SETTING = "WeatherLocationLatitude";
	private static final String LONGITUDE_SETTING = "WeatherLocationLongitude";
	private static final String WEATHER_RESOURCE_PREFIX = "weather_";
	private static final String WEATHER_RESOURCE_BKG_POSTFIX = "_background";
	private static final String WEATHER_RESOURCE_LARGE_ICON_POSTFIX = "_big";
    private static final String WEATHER_SERVICE = "weather";
    /**
     * The URL is host + this path + one argument string + location query, e.g. host + "data/2.5/"
     * + "weather?units=imperial&" + "lat=..&lon=..". Each argument string ends in "&" so the query
     * can follow it. cnt=5 asks for as many days as there are forecast views.
     */
    private static final String WEATHER_API_URL = "data/2.5/"; 
    private static final String CURRENT_WEATHER_ARGUMENTS = "weather?units=imperial&";
    private static final String FORECAST_ARGUMENTS = "forecast/daily?units=imperial&cnt=5&";
    
    /**
     * True only when the background colour is off and weather images are on; GetWeatherTask then
     * sets a per-condition background.
     */
    private boolean useWeatherBackgrounds;
    private int textColor;
    private int separatorColor;
    /**
     * Cache shared by both tasks; once set, later calls return it without reading settings again.
     */
    private String locationQueryString;
    @Inject private AmpLocationManager locationManager;
    @Inject private HostProvider hostProvider;
    
    /**
     * Static, so each onCreateView replaces the dialog held for every instance.
     */
    private static AlertDialog mNoConnectionDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.weather);
        setupBackground(view);
        setupColors();
    	
    	mNoConnectionDialog = new AlertDialog.Builder(getActivity())
    		.setTitle("Could not reach weather services")
    		.setMessage("Please check your internet connection.")
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.cancel();
    			}
    		}).create();
    	
        // Both tasks get the root view so they can find their own child views after the network
        // call.
        GetWeatherTask task = new GetWeatherTask(view);
        task.execute();
        GetForecastTask forecastTask = new GetForecastTask(view);
        forecastTask.execute();
        return view;
    }

    @Override
    public void setupBackground(View view) {
        // UseBackgroundColor defaults to true, so a solid colour is used unless it is turned off.
        // Only then is UseWeatherSpecificBackgroundImages (default true) consulted.
        boolean useBackgroundColor = SettingsManager.getBooleanSetting(this.getArguments(), USE_COLOR_SETTING, true);
        useWeatherBackgrounds = false;
        if (useBackgroundColor) {
            String backgroundColorString = SettingsManager.getStringSetting(this.getArguments(),
                    BACKGROUND_COLOR_SETTING, DEFAULT_BACKGROUND_COLOR);
            int backgroundColor = ColorService.getColorInt(backgroundColorString);
            view.setBackgroundColor(backgroundColor);
        } else {
            useWeatherBackgrounds = SettingsManager.getBooleanSetting(this.getArguments(), USE_WEATHER_IMAGES_SETTING, true);
            if (!useWeatherBackgrounds) {
                //use the configured background image setting
                this.setupBackground(view, BACKGROUND_IMAGE_SETTING, BACKGROUND_COLOR_SETTING);
            } else {
                //do default back image treatment
                super.setupBackground(view);
            }
        }
    }
    
    private void setupColors() {
    	// Text colour falls back in order: the WeatherTextColor argument, then the app-domain
    	// WeatherTextColor, then the app-domain ItemTextColor. The separator colour defaults to
    	// whatever text colour string was chosen.
    	String textColorString = SettingsManager.getStringSetting(this.getArguments(), 
    			TEXT_COLOR_SETTING, LibraryApplication.getAppDomainSetting(TEXT_COLOR_SETTING, 
    					LibraryApplication.getAppDomainSetting("ItemTextColor")));
    	textColor = ColorService.getColorInt(textColorString);
    	String dividerColorString = SettingsManager.getStringSetting(this.getArguments(), 
    			SEPARATOR_COLOR_SETTING, textColorString);
    	separatorColor = ColorService.getColorInt(dividerColorString);
    }
    
    private String getLocationQueryString() {
    	if (locationQueryString != null) {
    		return locationQueryString;
    	}
    	boolean useCurrentLocation = SettingsManager.getBooleanSetting(this.getArguments(), 
    			USE_CURRENT_LOCATION_SETTING, false);
    	double latitude = 0;
    	double longitude = 0;
    	// Fixed coordinates are read only when the current location is off.
    	if (!useCurrentLocation) {
    		latitude = SettingsManager.getDoubleSetting(this.getArguments(), LATITUDE_SETTING, 0);
    		longitude = SettingsManager.getDoubleSetting(this.getArguments(), LONGITUDE_SETTING, 0);
    	}
    	AmpLocation location;
    	// The current location is used when it is requested or when both coordinates are 0. For
    	// example, lat 0 and lon 0 fall back to getMyAmpLocation, but lat 0 and lon 5 are kept.
    	if (useCurrentLocation || (latitude == 0 && longitude == 0)) {
    		location = locationManager.getMyAmpLocation();
    	} else {
    		location = new AmpLocation(latitude, longitude);
    	}
    	// e.g. 40.7 and -74.0 give "lat=40.7&lon=-74.0".
    	locationQueryString = "lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
    	return locationQueryString;
    }
    
    private class GetWeatherTask extends AsyncTask<Void, Void, WeatherTO> {
        
        private View view;
        
        public GetWeatherTask(View view) {
            this.view = view;
        }
        
		@Override
    	protected WeatherTO doInBackground(Void... params) {
            // This runs on a background thread, so any settings or location lookup inside
            // getLocationQueryString happens off the main thread.
            String url = hostProvider.getUrl(WEATHER_SERVICE) + WEATHER_API_URL + CURRENT_WEATHER_ARGUMENTS + getLocationQueryString();
        	
            HttpAmpService service = new HttpAmpService(url);
        	
        	// The response body is parsed into WeatherTO with default Gson settings; a null result
        	// reaches onPostExecute as a failure.
        	WeatherTO weather = service.getJsonForGet(WeatherTO.class, new GsonBuilder().create());
            return weather;
        }
        
        @Override
        protected void onPostExecute(WeatherTO result) {
            super.onPostExecute(result);
            
            // A null result means the request or parsing failed, and it shows the connection
            // dialog, unless this fragment has left its activity: the dialog may belong to that
            // destroyed activity, and a new view shows its own.
            if(result == null) {
            	if (!mNoConnectionDialog.isShowing() && isAdded()) {
					mNoConnectionDialog.show();
            	}
            } else {
            	TextView locationName 		= (TextView)view.findViewById(R.id.locationName);
            	TextView currentTemp 		= (TextView)view.findViewById(R.id.currentTemperature);
            	TextView currentWeather 	= (TextView)view.findViewById(R.id.currentWeather);
            	TextView attribution       	= (TextView)view.findViewById(R.id.weatherAttribution);
            	 
            	locationName.setText(result.getName());
            	locationName.setTextColor(textColor);
            	
            	// The temperature is shown as an integer with a degree sign, e.g. 72°.
            	currentTemp.setText(Integer.toString(result.getCurrentTemperature()) + "°");
            	currentTemp.setTextColor(textColor);
            	
            	currentWeather.setText(result.getCurrentWeather());
            	currentWeather.setTextColor(textColor);
            	
            	ImageView weatherImage = (ImageView)view.findViewById(R.id.icon);
            	// The large icon name is prefix + icon + "_big"; an icon value abc gives
            	// weather_abc_big, which is resolved as a drawable.
            	int resID = AppDomain.getResID(WEATHER_RESOURCE_PREFIX + result.getIcon() + WEATHER_RESOURCE_LARGE_ICON_POSTFIX, "drawable");
        		weatherImage.setImageResource(resID);
        		
        		attribution.setTextColor(textColor);
        		
        		if (useWeatherBackgrounds) {
            		// The per-condition background is set only in weather-image mode; otherwise
            		// setupBackground already set the colour or image.
            		setupWeatherBackground(result.getIcon());
            	}
            }
        }
        
        private void setupWeatherBackground(String weatherCondition) {
        	// An icon value abc gives weather_abc_background, which is applied to the R.id.layout
        	// view.
        	String iconName = WEATHER_RESOURCE_PREFIX + weatherCondition + WEATHER_RESOURCE_BKG_POSTFIX;
        	View layout = view.findViewById(R.id.layout);
        	layout.setBackgroundResource(AppDomain.getResID(iconName, "drawable"));
        }

    }
    
    private class GetForecastTask extends AsyncTask<Void, Void, ForecastTO> {
        
        private View view;
        
        public GetForecastTask(View view) {
            this.view = view;
        }
        
		@Override
    	protected ForecastTO doInBackground(Void... params) {
            String url = hostProvider.getUrl(WEATHER_SERVICE) + WEATHER_API_URL + FORECAST_ARGUMENTS + getLocationQueryString();
            
            HttpAmpService service = new HttpAmpService(url);
        	
            ForecastTO forecast = service.getJsonForGet(ForecastTO.class, new GsonBuilder().create());
            return forecast;
        }
        
        @Override
        protected void onPostExecute(ForecastTO result) {
            
        	// Failures are handled as in GetWeatherTask; if both tasks fail, the isShowing check
        	// keeps the dialog from being shown twice.
        	if(result == null) {
            	if (!mNoConnectionDialog.isShowing() && isAdded()) {
					mNoConnectionDialog.show();
            	}
        	} else {
	        	List<ViewGroup> forecastViews = getForecastViews(view);
	        	List<ForecastTO.ForecastInfo> forecastInfo = result.getForecastInfo();
	        	if (forecastInfo.size() < forecastViews.size()) {
	        		// fewer days than views: the loop below stops at the last received day
	        	}
        		
	        	// The loop is bounded by both lists. With 3 days received and 5 views, days one to
	        	// three are filled and days four and five stay unchanged.
	        	for (int i=0; i<forecastViews.size() && i<forecastInfo.size(); ++i) {
	        		setupForecast(forecastViews.get(i), forecastInfo.get(i));
	        	}
	        	// The dividers are coloured only after a successful forecast, using separatorColor
	        	// from setupColors.
	        	formatDivider(view.findViewById(R.id.horizontalLine));
	        	formatDivider(view.findViewById(R.id.dividerOne));
	        	formatDivider(view.findViewById(R.id.dividerTwo));
	        	formatDivider(view.findViewById(R.id.dividerThree));
	        	formatDivider(view.findViewById(R.id.dividerFour));
        	}
        }

        private List<ViewGroup> getForecastViews(View view) {
        	List<ViewGroup> views = new ArrayList<ViewGroup>();
        	// The list order is day one to day five, so index i pairs with the i-th day in the
        	// forecast list.
        	views.add((ViewGroup)view.findViewById(R.id.dayOneForecast));
        	views.add((ViewGroup)view.findViewById(R.id.dayTwoForecast));
        	views.add((ViewGroup)view.findViewById(R.id.dayThreeForecast));
        	views.add((ViewGroup)view.findViewById(R.id.dayFourForecast));
        	views.add((ViewGroup)view.findViewById(R.id.dayFiveForecast));
        	return views;
        }
        
        private void formatDivider(View divider) {
        	divider.setBackgroundColor(separatorColor);
        }
        
        private void setupForecast(ViewGroup forecastView, ForecastTO.ForecastInfo forecast) {
        	TextView dayOfWeek 			= (TextView)forecastView.findViewById(R.id.dayOfWeek);
        	dayOfWeek.setTextColor(textColor);
        	TextView highLows  			= (TextView)forecastView.findViewById(R.id.highLowTemps);
        	highLows.setTextColor(textColor);
        	dayOfWeek.setText(forecast.getFormattedWeekDay());
        	
        	String minTempString = Integer.toString(forecast.getMinTemperature()) + "°"; 
        	String maxTempString = Integer.toString(forecast.getMaxTemperature()) + "°";
        	// The row reads max/min, e.g. 75°/58°.
        	highLows.setText(maxTempString + "/" + minTempString);
        	
        	ImageView weatherImage = (ImageView)forecastView.findViewById(R.id.icon);
        	// Forecast icons use prefix + icon with no "_big" suffix, e.g. weather_abc.
        	int resID = AppDomain.getResID(WEATHER_RESOURCE_PREFIX + forecast.getIcon(), "drawable");
    		weatherImage.setImageResource(resID);
        }

    }

}
