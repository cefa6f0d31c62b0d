/*
 * Builds NDFD time-series query URLs from the host returned by the injected HostProvider, with a
 * time window from now until a configured number of hours later. It fetches the XML through
 * HttpClientHelper and scans it with a pull parser. The first usable hazard element becomes an
 * alert Intent, and the <pre> text from each distinct hazardTextURL page is gathered into that
 * Intent's details extra. getCurrentAlertDetails runs the whole chain and returns only the details
 * string. All instances share the static DATE_FORMATTER.
 */
package com.zenvevia.amp.lib.weather;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpClientHelper;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Utility class so we can easily build NDFD requests and parse the results.
 *
 */
public class WeatherHelper {
	/**
	 * Injected by Guice, so it is only set on instances obtained through the injector; every
	 * buildNdfdUrl overload dereferences it.
	 */
	@Inject
	private HostProvider hostProvider;
	private static final String TAG = "WeatherHelper";
	public static final String NDFD_SERVICE = "weatheralerts";
	/**
	 * Relative path appended directly after the host URL; it already ends with "&", so the lat,
	 * lon, begin and end pairs can follow without a separator.
	 */
	public static final String NDFD_BASE_URL = "forecasts/xml/sample_products/browser_interface/ndfdXMLclient.php?product=time-series&wwa=wwa&";
	public static final String NDFD_PARAM_LATITUTDE = "lat=";
	public static final String NDFD_PARAM_LONGITUDE = "lon=";
	public static final String NDFD_PARAM_BEGIN = "begin=";
	public static final String NDFD_PARAM_END = "end=";
	public static final String NOAA_FORECAST = "http://forecast.weather.gov/MapClick.php?";
	public final static String NOAA_WEBSITE = "http://www.weather.gov/";
	public static final String ACTION_WEATHER_ALERT = 
			"com.zenvevia.amp.lib.weather.ALERT";
	public static final String EXTRA_PHENOMENA = 
			"com.zenvevia.amp.lib.weather.ALERT_PHENOMENA";
	public static final String EXTRA_DETAILS = 
			"com.zenvevia.amp.lib.weather.ALERT_DETAILS";
	
	/**
	 * Values are appended unencoded; e.g. "38.9" and "-77.0" give host + path +
	 * "lat=38.9&lon=-77.0&begin=<now>&end=<now+N hours>".
	 */
	public String buildNdfdUrl(String mLat, String mLong) {
		StringBuilder sb = new StringBuilder(hostProvider.getUrl(NDFD_SERVICE) + NDFD_BASE_URL);

		sb.append(NDFD_PARAM_LATITUTDE);
		sb.append(mLat);
		sb.append("&");
		sb.append(NDFD_PARAM_LONGITUDE);
		sb.append(mLong);
		sb.append("&");
		sb.append(NDFD_PARAM_BEGIN);
		sb.append(getStartDate());
		sb.append("&");
		sb.append(NDFD_PARAM_END);
		sb.append(getEndDate());
		
		return sb.toString();
	}
	
	public String buildNdfdUrl(double mLat, double mLong) {
		return buildNdfdUrl(String.valueOf(mLat), String.valueOf(mLong));
	}
	
	public String buildNdfdUrl(Location location) {
		return buildNdfdUrl(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
	}
	
	/**
	 * Builds the browser forecast page URL from the fixed public site rather than the
	 * HostProvider; the doubles are appended in their default string form.
	 */
	public String getWeatherUrlForLocation(Location location) {
		StringBuilder sb = new StringBuilder(NOAA_FORECAST);
		sb.append("lat=");
		sb.append(location.getLatitude());
		sb.append("&lon=");
		sb.append(location.getLongitude());
		return sb.toString();
	}
	
	/**
	 * Formatted in local time with a numeric zone offset, per the pattern
	 * "yyyy-MM-dd'T'HH:mm:ssZ".
	 */
	public String getStartDate() {
		Date start = new Date(); // will use now for start
		return DATE_FORMATTER.format(start);
	}
	
	public String getEndDate() {
		Calendar end = Calendar.getInstance();
		// The hour count is read from resources on every call through the static application
		// context; if the resource were 24, the end time would fall exactly one day after now.
		end.add(Calendar.HOUR, LibraryApplication.context.getResources().getInteger(R.integer.hours_of_alerts_to_display)); // add alert timespan to 'now'
		return DATE_FORMATTER.format(end.getTime());
	}	
	
	/**
	 * Returns null unless the data contains a literal "<hazardTextURL>" and some hazard element
	 * carries a significance attribute; IOException comes from the network fetch in buildDetails.
	 */
	public Intent findAlert(String ndfdData) throws IOException {
		Intent alert = null; // will indicate not found

		// look for the hazardTextURL tag for a quick check that that there's an alert
		if(ndfdData.contains("<hazardTextURL>")) {
	        XmlPullParser xpp = createParser(ndfdData);
	        if (xpp == null) {
	        	return null;
	        }
			
	        // parse the whole string
	        int eventType = XmlPullParser.START_DOCUMENT;
	        // If reading the event type fails, eventType stays START_DOCUMENT, so the loop still
	        // runs and the failure surfaces again at next().
	        try {
				eventType = xpp.getEventType();
			} catch (XmlPullParserException xppe) {
				Log.w(TAG, "Problem parsing weather data: " + xppe.getMessage());
			}
	        StringBuilder details = new StringBuilder();
	        List<String> foundUrls = new ArrayList<String>();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	if (eventType == XmlPullParser.START_TAG) {
	        		// Because buildAlert returns null when significance is missing, later hazard
	        		// elements are still tried until one yields an Intent.
	        		if ( (alert == null) && (xpp.getName().equals("hazard"))) {
	        			alert = buildAlert(xpp);
	        		} else if(xpp.getName().equals("hazardTextURL")) {
	        			try {
	        				// nextText leaves the parser on the END_TAG, which the next() call
	        				// below then steps past.
	        				String url = xpp.nextText();
	        				// might have gotten this one before
	        				if (!foundUrls.contains(url)) {
	        					details.append(buildDetails(url));
	        					foundUrls.add(url);
	        				}
	        			} catch (XmlPullParserException xppe) {
	        				Log.w(TAG, "Error getting URL: " + xppe.getMessage());
	        			}
	        		}
	        	}
	        	// gotData is set on both the success and the failure path, so the inner loop
	        	// always exits after a single attempt.
	        	boolean gotData = false;
	        	// A parse error on next() is logged and ends parsing of the remaining data.
	        	while (gotData == false) {
		        	// keep plowing ahead through all the data
		        	try {
		        		eventType = xpp.next();
		        		gotData = true;
		        	} catch (XmlPullParserException xppe) {
		        		Log.w(TAG, "Error parsing weather data: " + xppe.getMessage());	    
		        		eventType = XmlPullParser.END_DOCUMENT;
		        		gotData = true;
					}
	        	}
	        }
	        
	        String detailsStr = details.toString();
	        // Details gathered without any alert are dropped, because there is no Intent to carry
	        // them.
	        if (alert != null) {
	        	alert.putExtra(EXTRA_DETAILS, detailsStr);
	        }
		}

		return alert;
	}

	/**
	 * Returns null on setup failure. With namespace awareness off, getName() yields raw tag names
	 * such as "hazard".
	 */
	private XmlPullParser createParser(String ndfdData) {
		XmlPullParser xpp = null;
		try {
			XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
			xppFactory.setNamespaceAware(false);
			//assign pull parser to xpp
			xpp = xppFactory.newPullParser();
			xpp.setInput(new StringReader(ndfdData));
		} catch (XmlPullParserException xppe) {
			Log.e(TAG, "Could not create parser for XML", xppe);
			xpp = null;
		}
		return xpp;
	}

	private Intent buildAlert(XmlPullParser xpp) {
		Intent alert = null;
		
		String sig = xpp.getAttributeValue(null, "significance");
		if (sig != null) {
			// A significance of "W" gives the data URI "alert:W"; phenomena is only added when
			// that attribute is present.
			Uri data = Uri.parse(WEATHER_ALERT_SCHEME + ":" + sig);
			alert = new Intent(ACTION_WEATHER_ALERT, data);
			String phen = xpp.getAttributeValue(null, "phenomena");
			if (phen != null) {
				alert.putExtra(EXTRA_PHENOMENA, phen);
			}
		}	
		
		return alert;
	}

	/**
	 * Concatenates the bodies of every <pre>…</pre> pair in order, with no separator; e.g.
	 * "<pre>a</pre>x<pre>b</pre>" gives "ab". A null response or an unclosed <pre> ends the scan
	 * with whatever has been collected so far.
	 */
	public String buildDetails(String url) throws ClientProtocolException,
			IOException {
		String detailData = HttpClientHelper.callHttpGET(url);
		StringBuilder sb = new StringBuilder();

		int start = (detailData == null) ? -1 : detailData.indexOf("<pre>");
		while (start >= 0) {
			int end = detailData.indexOf("</pre>", start);
			if (end < 0) {
				break;
			}
			sb.append(detailData.substring(start+"<pre>".length(), end));
			// The search resumes from the closing tag, so text that has already been consumed is
			// not matched again.
			start = detailData.indexOf("<pre>", end);
		}
		
		return sb.toString();
	}

    /**
     * Performs one HTTP call for the NDFD data plus one per distinct text URL. Returns null when
     * the fetch throws, the response is null or no alert is found; otherwise it returns the
     * possibly empty details.
     */
    public String getCurrentAlertDetails(Location location) {
        String url = buildNdfdUrl(location);
        Intent alert = null;

        try {
            String ndfdData = HttpClientHelper.callHttpGET(url);
            if (ndfdData != null) {
                alert = findAlert(ndfdData);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String details = null;
        if (alert != null) {
            details = alert.getStringExtra(EXTRA_DETAILS);
        }
        return details;
    }	
	
	
	public static final String WEATHER_ALERT_SCHEME = "alert";
	/**
	 * Locale.US keeps the digits and offset in ASCII form regardless of the device locale.
	 */
	public static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

}
