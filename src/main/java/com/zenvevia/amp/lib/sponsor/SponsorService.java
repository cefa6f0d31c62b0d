/*
 * Shows sponsor content in one of two modes chosen by the caller through setSponsorType. In DFP
 * mode a Google publisher banner fills a layout, or a cached offline PNG is shown when there is no
 * connection. In AMP mode banner ads read from the local database rotate on a sponsor image button
 * on a Handler timer. Full-screen and banner ads tied to an item are looked up when that item is
 * shown. View and click counts are kept per image URL in shared preferences and posted to the data
 * service one event at a time. init must run through SponsorInitializeTask before banners can
 * rotate, because that task also creates the Handler. Once an event fails all its post attempts,
 * serverError stops every later upload until init runs again.
 */
package com.zenvevia.amp.lib.sponsor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sponsor.AdItem.AdType;
import com.zenvevia.amp.lib.util.PxConverter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds all sponsor state, and the background halves of the AsyncTasks below write
 * fields that main-thread callbacks then read.
 */
public class SponsorService {
	private static final String TAG = "DFP-SponsorService";
	/**
	 * With viewCount starting at 1, getNextAd returns an ad on calls 9, 18, 27 and so on for an
	 * item, and returns null on every other call.
	 */
	private static final int INTERVAL_BETWEEN_FULL_ADS = 9;
	private static final String SUBMIT_URL = "SponsorService.svc/submit";
	private static final String SPONSOR_PLATFORM = "AndroidDevice";
	private static final String CLICK_ACTION = "Clicked";
	private static final String VIEW_ACTION = "Viewed";
	/**
	 * Each single click or view event gets up to this many sends before serverError is set.
	 */
	private static final int MAX_POST_ATTEMPTS = 3;
	/**
	 * This preferences file holds imageIndex, the per-URL "_views" and "_clicks" counts, and the
	 * Base64 offline banner.
	 */
	private static final String PREFS_NAME = "AMP_Prefz";
	private SharedPreferences settings;

	/**
	 * parse compares in lower case, so "DFP" and "dfp" both give DFP; any other text gives NONE,
	 * and a null argument throws NullPointerException from toLowerCase.
	 */
	public enum SPONSOR_TYPE {
		NONE(0), AMP(1), DFP(2);
		private SPONSOR_TYPE(int value) {
			this.code=value;
		}
		private int code;
		public static SPONSOR_TYPE parse(String _s) {
			SPONSOR_TYPE ret = SPONSOR_TYPE.NONE;
			if (_s.toLowerCase().equals("amp")) {
				ret = SPONSOR_TYPE.AMP;
			} else if (_s.toLowerCase().equals("dfp")) {
				ret = SPONSOR_TYPE.DFP;
			}
			return ret;
		}
	}
	
	/**
	 * Stays NONE until a caller sets it, so neither show method displays anything before then.
	 */
	private SPONSOR_TYPE sponsorType = SPONSOR_TYPE.NONE;
	
	public SPONSOR_TYPE getSponsorType() {
		return sponsorType;
	}

	public void setSponsorType(SPONSOR_TYPE _st) {
		sponsorType=_st;
	}
	
	/**
	 * Only init sets this to true, and only when the sponsorshipEnabled setting is true;
	 * UpdateSponsorImageTask hides the button while it is false.
	 */
	private boolean adsSupported = false;

	private Drawable defaultSponsorImage;
	private ArrayList<AdItem> bannerList;
	/**
	 * Keyed by item id, this map holds each item's full-screen rotation state; it stays null until
	 * the first full-screen lookup that finds sub-item ids.
	 */
	private Map<Integer,FullScreenAdInfo> fullScreenAds;

	private View currSponsorButton;
	private Activity currSponsorActivity;
	/**
	 * Index into bannerList of the banner on screen; it is persisted so rotation resumes where it
	 * stopped after a restart.
	 */
	private int imageIndex;
	/**
	 * Sign plus four digits, such as "+0100", appended to the millisecond timestamp in every
	 * upload body.
	 */
	private String gmtOffset;
	private boolean serverError;
	int currentDuration;

	private boolean showSponsorBar;
	private boolean initialized = false;

	@Inject private HostProvider hostProvider;
	@Inject protected Provider<ImageLoader> providerForImageLoader;

	public SponsorService() {
	}
	
	/**
	 * Runs once until setReinitialize clears the flag; it reads the database and preferences,
	 * which is why SponsorInitializeTask calls it off the main thread.
	 */
	private void init() {
		if (!initialized) {
			showSponsorBar = LibraryApplication.getAppDomainSettingBoolean("sponsorshipEnabled", false);
			Log.d(TAG+"-init():","showSponsorBar="+showSponsorBar);
			if (showSponsorBar) {
				adsSupported = true;
				serverError = false;
				// settings must be assigned before getBannerAds, which reads the stored counts for
				// each banner URL.
				settings = LibraryApplication.context.getSharedPreferences(PREFS_NAME, 0);
				bannerList = new ArrayList<AdItem>();
				fullScreenAds = null;
	
				getBannerAds();
				defaultSponsorImage = LibraryApplication.context.getResources().getDrawable(R.drawable.default_sponsor_banner);
				imageIndex = settings.getInt("imageIndex", 0);
				// Banners are loaded first so a saved index past the end of a now shorter list can
				// be reset; for example, saved index 5 with 3 banners becomes 0.
				if (bannerList.size() != 0) {
					if (imageIndex >= bannerList.size()) { imageIndex = 0; }
					saveToSharedPreferences("imageIndex", imageIndex);
				}
	
				String timezone = Time.getCurrentTimezone();
				TimeZone tz = TimeZone.getTimeZone(timezone);
				int millis = tz.getRawOffset();
				// Dividing by 10, 60 and 60 gives 100 per hour, so the HHMM pattern comes out:
				// 3,600,000 ms gives 100 and "+0100", and -18,000,000 ms gives -500 and "-0500",
				// with the minus sign coming from DecimalFormat.
				int hours = millis/10/60/60;
				DecimalFormat nf = new DecimalFormat("0000");
				gmtOffset = (hours >= 0 ? "+" : "") + nf.format(hours);
			}
			else {
				adsSupported = false;
			}
			initialized = true;
		}
	}
	
	/**
	 * The next AMP checkSponsorBarAndShow starts a new SponsorInitializeTask, which rebuilds
	 * bannerList from the database.
	 */
	public void setReinitialize() {
		initialized = false;
	}
	
	final String BANNERADOFFLINE_IMAGE = "BannedAdOffline_image";
	/**
	 * Downloads the configured offline banner only while no copy is stored, then saves it as a
	 * Base64 PNG string; a failed download saves nothing, so a later call tries again. The new
	 * ImageView is only a display target for the loader. This method also assigns settings, which
	 * the offline branch of checkDFPBarAndShow reads even if init never ran.
	 */
	private void handleOfflineImage(Activity activity) {
		settings = LibraryApplication.context.getSharedPreferences(PREFS_NAME, 0);
		String imageString = settings.getString(BANNERADOFFLINE_IMAGE, null);
		if (imageString != null) {
			Log.d(TAG + "-handleOfflineImage():", "already saved");
		} else {
			String url = LibraryApplication.getAppDomainSetting("banneradofflineurl");		
			Log.d(TAG + "-checkDFPBarAndShow():", "offline url=" + url);
			if (url != null) {
				ImageView iv = new ImageView(activity);
				ImageLoader loader = providerForImageLoader.get();
				loader.displayImage(url, iv, new ImageLoadingListener() {
				    @Override
				    public void onLoadingStarted(String imageUri, View view) {
				    	Log.d(TAG + "-onLoadingStarted():", "Entered preferences");
				    }
				    @Override
				    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				    	Log.d(TAG + "-onLoadingFailed():", "Entered reason=" + failReason.getCause());
				    }
				    @Override
				    public void onLoadingComplete(String imageUri, View view, Bitmap arg2) {
				    	Log.d(TAG + "-onLoadingComplete():", "Entered arg2="+arg2.getByteCount());
				    	ByteArrayOutputStream baos= new ByteArrayOutputStream();   
				    	arg2.compress(Bitmap.CompressFormat.PNG,100, baos);  
				    	byte[] b=baos.toByteArray();
				    	String imageEncoded=Base64.encodeToString(b, Base64.DEFAULT);
				    	SharedPreferences.Editor editor = settings.edit();
				    	editor.putString(BANNERADOFFLINE_IMAGE, imageEncoded);
				    	editor.commit();
				    }
				    @Override
				    public void onLoadingCancelled(String imageUri, View view) {
				    }
				});
			}
		}		
	}
	
    /**
     * handleOfflineImage runs on every call whatever the sponsor type, but the layout changes only
     * in DFP mode. When connected, a new smart banner view replaces the layout's children; when
     * offline, the cached image fills the width at 50dp height. If nothing is cached yet, the
     * layout is left empty.
     */
    public void checkDFPBarAndShow(LinearLayout ll, Activity activity, String _adUnitId) {
    	Log.d(TAG + "-checkDFPBarAndShow():", "Entered _adUnitId="+_adUnitId);
    	
    	handleOfflineImage(activity);
    	
    	SPONSOR_TYPE s_type = getSponsorType();
    	if (s_type == SPONSOR_TYPE.DFP) {
    		ConnectionModeService svc = new ConnectionModeService();
    		if (svc.isConnectedMode()) {
		    	final String AD_UNIT_ID = _adUnitId;
		    	
		    	// Clearing first keeps repeated calls from stacking several ad views in the
		    	// layout.
		    	ll.removeAllViews();
		    	PublisherAdView mAdView = new PublisherAdView(activity);
		    	mAdView.setAdSizes(AdSize.SMART_BANNER);
		    	Log.d(TAG + "-checkDFPBarAndShow():", "setAdUnitId=" + AD_UNIT_ID);
		    	mAdView.setAdUnitId(AD_UNIT_ID);
		  
		    	mAdView.setVisibility(View.VISIBLE);
		    	ll.setVisibility(View.VISIBLE);
		    	Log.d(TAG + "-checkDFPBarAndShow():", "adding mAdView="+mAdView);
		    	ll.addView(mAdView);
		    	ll.invalidate();
		    	
		    	// Create an ad request.
				PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		    	// Start loading the ad in the background.
		    	Log.d(TAG + "-checkDFPBarAndShow():", "LoadAd adRequest");
		    	mAdView.loadAd(adRequest);
		    	// The listener only logs, so a failed load leaves the empty ad view in the layout.
		    	mAdView.setAdListener(new AdListener() {
		    	      @Override
		    	      public void onAdLoaded() {
		    	        super.onAdLoaded();
		    	        Log.d(TAG + "-onAdLoaded():", "Entered");
		    	      }
		    	      @Override
		    	      public void onAdFailedToLoad(int errorCode) {
		    	        super.onAdFailedToLoad(errorCode);
		    	        Log.d(TAG + "-onAdFailedToLoad():", "Entered errorCode="+errorCode);
		    	      }
		    	 });
    		}
    		else {
    	    	ll.removeAllViews();
    			ImageView iv = new ImageView(activity);
    			String imageString = settings.getString(BANNERADOFFLINE_IMAGE, null);
    			// the offline image may not have been downloaded yet
    			if (imageString != null) {
	    			Log.d(TAG + "-checkDFPBarAndShow():", "="+imageString.length());
	    			byte[] decodedByte = Base64.decode(imageString, 0);
	    			Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	    			iv.setImageBitmap(bitmap);
	    			
	    			// 50dp becomes a pixel height; -1 in the layout params is MATCH_PARENT width.
	    			float dp = PxConverter.convertDpToPixel(50);
	    			int dp_i = (int) dp;
	    			Log.d(TAG + "-onPostLaunchCompleted():", "dp="+dp + " dp_i="+dp_i);
	    			
	    			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp_i);
	    			ll.setVisibility(View.VISIBLE);
	    			ll.addView(iv,lp);
    			}
    		}
    	}
    }

	/**
	 * In AMP mode the first call starts SponsorInitializeTask, whose onPostExecute calls back
	 * here, now on the initialized branch. If sponsorship is disabled, that second pass does
	 * nothing because adsSupported is false. DFP and NONE only log.
	 */
	public void checkSponsorBarAndShow(View sponsorButton, Activity activity, int itemId) {
		Log.d(TAG+"-checkSponsorBarAndShow():","Entered sponsorType="+sponsorType);
		if (sponsorType == SPONSOR_TYPE.AMP) {
			Log.d(TAG+"-checkSponsorBarAndShow():","AMP");			
			if (!initialized) {
				SponsorInitializeTask task = new SponsorInitializeTask(sponsorButton, activity, itemId);
				task.execute();
			} else {
				if (adsSupported) {
					handleSponsorBar(sponsorButton, activity, itemId);
				}
			}
    	} else if (sponsorType == SPONSOR_TYPE.DFP) {
			Log.d(TAG+"-checkSponsorBarAndShow():","DFP");
    	} else {
			Log.d(TAG+"-checkSponsorBarAndShow():","NONE");
    	}
	}
	
	public void handleSponsorBar(View sponsorButton, Activity activity, int itemId) {
		Log.d(TAG+"-handleSponsorBar():","Entered");
    	UpdateSponsorImageTask task = new UpdateSponsorImageTask(sponsorButton, activity, itemId);
    	task.execute();
	}

	/**
	 * onPreExecute runs on the calling thread, so mHandler is bound to that thread's looper, and
	 * every banner rotation tick runs there.
	 */
	private class SponsorInitializeTask extends AsyncTask<Void, Void, Void> {
		private View sponsorButton;
		private Activity activity;
		private int itemId;

		public SponsorInitializeTask(View sponsorButton, Activity activity, int itemId) {
			this.sponsorButton = sponsorButton;
			this.activity = activity;
			this.itemId = itemId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler = new Handler();
		}

		@Override
		protected Void doInBackground(Void... params) {
			init();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			checkSponsorBarAndShow(sponsorButton, activity, itemId);
		}
	}

	private Handler mHandler;
	/**
	 * Each tick first clears the handler queue so only one rotation chain exists, then advances to
	 * and shows the next banner. It reschedules itself after that banner's display time in
	 * seconds, for example DisplayTime 8 gives 8000 ms. With no banners it shows the default image
	 * and the chain stops.
	 */
	private Runnable mUpdateSponsorTask = new Runnable() {
		public void run() {
			mHandler.removeCallbacksAndMessages(null);
			AdItem item = getCurBanner();
			setupCurrentSponsor(item);
			if (item != null && mHandler!=null) {
				mHandler.postDelayed(this, item.getDisplayTime() * 1000);
			}
		}
	};

	/**
	 * The background half looks up item-specific ads. An item banner is shown and pins the bar by
	 * pausing rotation; otherwise rotation is resumed on the handler thread. A full-screen lookup
	 * runs on every call, including itemId 0.
	 */
	private class UpdateSponsorImageTask extends AsyncTask<Void, AdItem, Boolean> {
		private View sponsorButton;
		private Activity activity;
		private Handler handler;
		private int itemId;

		public UpdateSponsorImageTask(View sponsorButton, Activity activity, int itemId) {
			this.sponsorButton = sponsorButton;
			this.activity = activity;
			this.itemId = itemId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The Handler is created on the calling thread so that resumeSponsorBar, posted from
			// the background, runs on that thread.
			handler = new Handler();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			if (adsSupported == true) {
				// These become the targets of later rotation ticks and full-screen launches, so
				// each call redirects them to the newest screen.
				currSponsorButton = sponsorButton;
				currSponsorActivity = activity;
				success = true;

				AdItem itemAd = null;
				if (itemId != 0) {
					itemAd = checkStaticBannerAd(itemId);
					if (itemAd != null) { publishProgress(itemAd); }
				}

				if (itemAd == null) {
					// only cycle banners if we don't have an item ad
					handler.post(new Runnable() { public void run() {
						resumeSponsorBar();
					}});
				} else {
					pauseSponsorBar();
				}

				AdItem fullScreenAd = checkStaticFullScreenAd(itemId);
				if (fullScreenAd != null) { publishProgress(fullScreenAd); }				
			}
			return success;
		}

		@Override
		protected void onProgressUpdate(AdItem... values) {
			super.onProgressUpdate(values);
			AdItem item = values[0];
			if (item.getAdType() == AdType.FULL_SCREEN) {
				showFullScreenAd(item);
			} else {
				setupCurrentSponsor(item);
			}
			item.incrementViewCount();
			postAnalytic(item);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Log.d(TAG+"-onPostExecute():","Entered"); 
			super.onPostExecute(success);
			// false only means ads are unsupported, so the button is hidden.
			if (!success) { sponsorButton.setVisibility(View.GONE); }
		}
	}

	/**
	 * The first lookup for an item finds no entry, so getStaticAd queries, registers a
	 * FullScreenAdInfo and returns the last row's ad at once. Later lookups use getNextAd's
	 * every-ninth rule and do not query again, even when the query found no rows. An item with no
	 * sub-item ids never gets an entry, so it is queried each time.
	 */
	private AdItem checkStaticFullScreenAd(int itemId) {
		if (fullScreenAds != null) {
			FullScreenAdInfo info = fullScreenAds.get(itemId);
			if (info != null) {
				return info.getNextAd();
			}
		}
		return getStaticAd(itemId, AdType.FULL_SCREEN);
	}

	private AdItem checkStaticBannerAd(int itemId) {
		return getStaticAd(itemId, AdType.BANNER);
	}

	/**
	 * Returns the last row matched, or null with no rows. For full-screen ads every row goes into
	 * a new FullScreenAdInfo, which replaces any earlier entry for this item.
	 */
	private AdItem getStaticAd(int itemId, AdType adType) {
		String adTypeString;
		FullScreenAdInfo info = null;
		if (adType == AdType.FULL_SCREEN) { adTypeString = "fullscreen"; } 
		else { adTypeString = "banner"; }
		AdItem item = null;

		List<Integer> ids = ItemManager.getItemSubItemIdsForItem(itemId);
		if (ids.size() > 0) {
			
			// Builds the IN list from the sub-item ids, for example [4, 7] gives "(4,7,", then the
			// trailing comma is cut and ")" added to give "(4,7)".
			String idString = "(";
			for (int id : ids) { idString += id + ","; }
			idString = idString.substring(0, idString.length()-1);
			idString += ")";
			
		    String query = "SELECT Sponsor._id, Sponsor.ImageUrl, Sponsor.NavigateUrl, Sponsor.AdType, Sponsor.ImageSizingMode, Sponsor.Timer "
						    + "FROM StaticSponsor JOIN Sponsor ON StaticSponsor.AdId = Sponsor._id "
						    + "WHERE AdType = '" + adTypeString + "' AND ItemSubItemId IN " + idString + " AND Deleted = '0'";
	
		    DatabaseService database = DatabaseManager.getMainDatabase();
			try {
				// The unlock in finally releases the lock even if the query or image loading
				// throws.
				database.lock();
				Cursor cursor = database.rawQuery(query);
				if (adType.equals(AdType.FULL_SCREEN)) {
					info = new FullScreenAdInfo();
					if (fullScreenAds == null) { fullScreenAds = new HashMap<Integer,FullScreenAdInfo>(); }
					fullScreenAds.put(itemId, info);
				}
				while (cursor.moveToNext()) {
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					String imageUrl = cursor.getString(cursor.getColumnIndex("ImageUrl"));
					String navigateUrl = cursor.getString(cursor.getColumnIndex("NavigateUrl"));
					String[] s = imageUrl.split("/");
					String imageName = s[s.length-1];
					imageUrl = imageUrl.replace("\\", "/");
					String imageSizingMode = cursor.getString(cursor.getColumnIndex("ImageSizingMode"));
					       	
					Drawable d;
					if (adType == AdType.FULL_SCREEN) {
						d = getFullScreenDrawable(imageName, imageUrl, imageSizingMode);						
					} else {
						d = ImageFinder.getDrawable(imageName, imageUrl);
					}
					
					item = new AdItem(id, itemId, d, imageUrl, imageName, navigateUrl);
					item.setAdType(cursor.getString(cursor.getColumnIndex("AdType")));
					item.setSizingMode(imageSizingMode);
					item.setDisplayTime(cursor.getInt(cursor.getColumnIndex("Timer")));
					if (adType.equals(AdType.FULL_SCREEN)) {
						Log.d("DFP-SponsorService","adding item for full screen ad");
						info.addAd(item);
					}
				}
				cursor.close();
			} finally {
				database.unlock();
			}
		}

		return item;
	}
			
	/**
	 * The image is bounded by the screen size and cropped only when the mode is exactly
	 * "scaleandcrop"; a null mode throws NullPointerException.
	 */
	private Drawable getFullScreenDrawable(String imageName, String imageUrl, String imageSizingMode) {
		int maxWidth = LibraryApplication.getScreenWidth();
		int maxHeight = LibraryApplication.getScreenHeight();
		boolean crop = false;
		if (imageSizingMode.equals("scaleandcrop")) { crop = true; }
		
		Drawable d = ImageFinder.getDrawable(imageName, imageUrl, maxWidth, maxHeight, crop);
		return d;
	}
	
	/**
	 * Clearing every pending message also removes the queued rotation tick, so the current banner
	 * stays until resume.
	 */
	public void pauseSponsorBar() {
		if (mHandler != null && mUpdateSponsorTask != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Does nothing before SponsorInitializeTask has created mHandler; otherwise it restarts the
	 * chain with no delay, so the bar moves to the next banner at once.
	 */
	public void resumeSponsorBar() {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(mUpdateSponsorTask, 0);
		}
	}

	/**
	 * Appends banners to bannerList in [Order] sequence. Stored view and click counts are read
	 * under the URL with backslashes turned to slashes, then written back so each key exists.
	 */
	private void getBannerAds() {
		DatabaseService database = DatabaseManager.getMainDatabase();
		try {
			database.lock();
			String query = "SELECT * FROM SponsorOrder INNER JOIN Sponsor ON SponsorOrder.BannerId = Sponsor._id WHERE AdType='banner' ORDER BY [Order]";
			int width = LibraryApplication.getScreenWidth();
			Cursor cursor = database.rawQuery(query);
			Log.i("DFP-SponsorService", "cursor count: " + cursor.getCount());
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String imageUrl = cursor.getString(cursor.getColumnIndex("ImageUrl"));
				String navigateUrl = cursor.getString(cursor.getColumnIndex("NavigateUrl"));
				int order = cursor.getInt(cursor.getColumnIndex("Order"));
				int time = cursor.getInt(cursor.getColumnIndex("DisplayTime"));
				String[] s = imageUrl.split("/");
				String imageName = s[s.length-1];
				imageUrl = imageUrl.replace("\\", "/");
				
	        	Drawable d = ImageFinder.getDrawable(imageName, imageUrl, width);

	        	Log.d(TAG+"-getBannerAds():","imageName="+imageName+" imageUrl="+imageUrl);
	        	AdItem item = new AdItem(id, 0, d, imageUrl, imageName, navigateUrl);
				item.setDisplayOrder(order);
				item.setDisplayTime(time);
				int views = settings.getInt(imageUrl+"_views", 0);
				int clicks = settings.getInt(imageUrl+"_clicks", 0);
				item.setViewCount(views);
				item.setClickCount(clicks);
				bannerList.add(item);
				saveToSharedPreferences(imageUrl+"_views", views);
				saveToSharedPreferences(imageUrl+"_clicks", clicks);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
	}

	private void saveToSharedPreferences(String key, int val) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, val);
		editor.commit();
	}

	/**
	 * The index advances before the lookup, so with 3 banners and a saved index of 2, the view is
	 * counted for banner 2 and banner 0 is returned.
	 */
	private AdItem getCurBanner() {
		if (bannerList != null && bannerList.size() != 0) {
			cycleImage();
			if (imageIndex < bannerList.size()) {
				return bannerList.get(imageIndex);
			}
		}
		return null;
	}

	private void cycleImage() {
		if (bannerList.size() != 0) {
			incrementViewCount();
			try {
				imageIndex = ((imageIndex+1) % bannerList.size());
				saveToSharedPreferences("imageIndex", imageIndex);
			} catch (ArithmeticException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts a view for the banner at the current index, which is the one being rotated away from,
	 * and persists it at once.
	 */
	private void incrementViewCount() {
		if (imageIndex < bannerList.size()) {
			AdItem item = bannerList.get(imageIndex);
			String url = item.getImageUrl();
			item.incrementViewCount();
			saveToSharedPreferences(url+"_views", item.getViewCount());
		}
	}

	private void incrementClickCount(AdItem item) {
		String url = item.getImageUrl();
		item.incrementClickCount();
		saveToSharedPreferences(url+"_clicks", item.getClickCount());
	}

	/**
	 * The extras carry the ad's item id, its navigate URL and its display time for the full-screen
	 * activity.
	 */
	private void showFullScreenAd(AdItem item) {
		if (currSponsorActivity != null) {
			Log.d("DFP-SponsorService","show sponsor!!!");
			Intent intent = new Intent(currSponsorActivity, FullScreenSponsorActivity.class);
			intent.putExtra("AdItemId", item.getItemId());
			intent.putExtra("AdNavUrl", item.getNavigateUrl());
			intent.putExtra("AdTimeout", item.getDisplayTime());
			currSponsorActivity.startActivity(intent);
			currSponsorActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	/**
	 * Returns the image at the item's current rotation position, which is the ad getNextAd most
	 * recently returned.
	 */
	public Drawable getFullScreenAdDrawable(int itemId) {
		if (fullScreenAds != null) {
			FullScreenAdInfo info = fullScreenAds.get(itemId);
			if (info != null) { return info.getCurrentDrawable(); }
		}
		return null;
	}
	
	/**
	 * Counts a click on the item's current full-screen ad and uploads it; an entry for itemId must
	 * already exist in fullScreenAds.
	 */
	public void logClick(int itemId) {
		fullScreenAds.get(itemId).logClick();
	}
	
	/**
	 * Each addAd leaves currentPosition on the last ad, which is the one getStaticAd returns
	 * first. With 3 ads loaded, position is 2, so the ninth call wraps to (2+1)%3 = 0.
	 */
	private class FullScreenAdInfo {
		private int currentPosition;
		private int viewCount;
		private List<AdItem> ads;
		
		public FullScreenAdInfo() {
			currentPosition = 0;
			viewCount = 1;
			ads = new ArrayList<AdItem>();
		}
		
		public void addAd(AdItem item) {
			ads.add(item);
			currentPosition = ads.size()-1;
		}
		
		public AdItem getNextAd() {
			if (ads.size() > 0) {
				if ((viewCount % INTERVAL_BETWEEN_FULL_ADS) == 0) {
					currentPosition = (currentPosition+1) % ads.size();
					viewCount++;
					return ads.get(currentPosition);
				} else {
					viewCount++;
				}
			}
			return null;
		}
		
		public Drawable getCurrentDrawable() {
			return ((ads.size() == 0) ? null : ads.get(currentPosition).getBannerImage());
		}
		
		public void logClick() {
			AdItem item = ads.get(currentPosition);
			item.incrementClickCount();
			postAnalytic(item);
		}
	}

	/**
	 * Does nothing until an UpdateSponsorImageTask has stored a button and activity. A null item
	 * shows the default image and keeps whatever click listener was set before. Each banner shown
	 * triggers an upload of every banner's pending counts. A click counts and uploads the ad,
	 * uploads all banners, then opens its navigate URL.
	 */
	private void setupCurrentSponsor(final AdItem item) {
		if (currSponsorButton != null && currSponsorActivity != null) {
			if (item == null && defaultSponsorImage != null) {
				loadSponsorImage(defaultSponsorImage);
			} else {
				Drawable sponsorImage = item.getBannerImage();
				loadSponsorImage(sponsorImage);
				currSponsorButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						incrementClickCount(item);
						postAnalytic(item);
						postAnalytics();
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(item.getNavigateUrl()));
						currSponsorActivity.startActivity(i);
					}
				});
				postAnalytics();
			}
		}
	}

	/**
	 * The cast requires the sponsor view to be an ImageButton; the background colour comes from
	 * the optional sponsorbackgroundcolor setting.
	 */
	private void loadSponsorImage(Drawable drawable) {
		currSponsorButton.setVisibility(View.VISIBLE);
		((ImageButton)currSponsorButton).setImageDrawable(drawable);
		
		String backgroundColor = LibraryApplication.getAppDomainSetting("sponsorbackgroundcolor", null);
		if (backgroundColor != null) {
			int color = ColorService.getColorInt(backgroundColor);
			currSponsorButton.setBackgroundColor(color);
		}
	}

	/**
	 * Only when connected; all banners go to one upload task, which sends their pending counts in
	 * list order.
	 */
	private void postAnalytics() {
		ConnectionModeService connSvc = Factory.getConnectionMode();
		if (connSvc.isConnectedMode()) {
			AdItem[] bannerArray = new AdItem[bannerList.size()];
			postAnalytic(bannerList.toArray(bannerArray));
		}
	}

	/**
	 * Once serverError is set, no task is started. A RejectedExecutionException from a full
	 * executor is logged, and the counts stay pending in the items and preferences.
	 */
	private void postAnalytic(AdItem... items) {
		try {
			if (serverError == false) {
				UploadSponsorDataTask task = new UploadSponsorDataTask();
				task.execute(items);
			}
		} catch (RejectedExecutionException e) {
			Log.e("DFP-SponsorService", "Rejected execution", e);
		}
	}

	/**
	 * Posts each pending click, then each pending view, as separate requests, decrementing the
	 * item's count on each success, so only unsent events remain. Counts are saved after each
	 * pass. For example, with 2 clicks where the first posts and the second fails 3 times,
	 * clickCount 1 is saved, serverError is set, and the view pass returns false before sending
	 * anything. The loops run over counts read before sending, so the decrements don't change
	 * their length.
	 */
	private class UploadSponsorDataTask extends AsyncTask<AdItem, JSONObject, Boolean> {

		@Override
		protected Boolean doInBackground(AdItem... items) {

			boolean allSuccess = true;

			for (AdItem item : items) {

				if (serverError) { return false; }

				String uri = item.getImageUrl();
				int clickCount = item.getClickCount();
				int viewCount = item.getViewCount();

				boolean success;
				int attempts;

				for (int i = 0; i < clickCount; ++i) {
					success = false;
					attempts = MAX_POST_ATTEMPTS;
					while (success == false && attempts > 0) {
						if (serverError) { return false; }
						success = sendAnalytic(item, CLICK_ACTION);
						if (success) { item.decrementClickCount(); } 
						else { attempts--; }
					}
					if (success == false) {
						serverError = true;
						break;
					}
				}

				if (item.getClickCount() > 0) { allSuccess = false; }
				saveToSharedPreferences(uri+"_clicks", item.getClickCount());

				for (int i = 0; i < viewCount; ++i) {
					success = false;
					attempts = MAX_POST_ATTEMPTS;
					while (success == false && attempts > 0) {
						if (serverError) { return false; }
						success = sendAnalytic(item, VIEW_ACTION);
						if (success) { item.decrementViewCount(); } 
						else { attempts--; }
					}
					if (success == false) {
						serverError = true;
						break;
					}
				}

				if (item.getViewCount() > 0) { allSuccess = false; }
				saveToSharedPreferences(uri+"_views", item.getViewCount());
			}

			return allSuccess;
		}
		
		/**
		 * Returns true only when the response body parses as a JSON object whose Success field is
		 * true. A missing body, bad JSON or any exception counts as one failed attempt.
		 */
		private boolean sendAnalytic(AdItem item, String sponsorAction) {			
			boolean success = false;
			String url = hostProvider.getDataServiceUrl() + SUBMIT_URL;
			String body = getJsonBody(item, sponsorAction);

			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("Content-Type", "application/json");
			// With expect-continue off, the body is sent straight away instead of waiting for an
			// interim 100 reply.
			httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			try {
				httpPost.setEntity(new StringEntity(body, HTTP.UTF_8));
				HttpResponse response = new DefaultHttpClient().execute(httpPost);
				StringBuilder sb = new StringBuilder();
				InputStream content = response.getEntity().getContent();
				if (content != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(content, HTTP.UTF_8), 8192);
					String line = null;
					while ((line = reader.readLine()) != null) { sb.append(line).append("\n"); }
					content.close();
				} else {
					return success;
				}
				JSONObject json = null;
				try {
					json = new JSONObject(sb.toString());
				} catch (JSONException e) {
					Log.e(TAG, "Error: Unable to convert downloaded data to JSON", e);
					return false;
				}
				try {
					success = json.getBoolean("Success");
				} catch (JSONException e) {
					Log.e(TAG, "Error: Unable to convert downloaded data to JSON", e);
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}			
			return success;
		}
		
		/**
		 * The result looks like
		 * [{"PlatformName":"AndroidDevice","SponsorActionName":"Viewed","SponsorId":12,"Submitted":"/Date(<millis>+0100)/","AppDomainId":…}].
		 * A JSONException stops adding fields but still returns whatever was put so far.
		 */
		private String getJsonBody(AdItem item, String sponsorAction) {
			String body = "";
			JSONObject obj = new JSONObject();
			try {
				obj.put("PlatformName", SPONSOR_PLATFORM);
				obj.put("SponsorActionName", sponsorAction);
				obj.put("SponsorId", item.getId());
				String datetime = ("/Date(" + System.currentTimeMillis() + gmtOffset + ")/");
				obj.put("Submitted", datetime);
				String appDomain = AppDomain.getAppDomainID();
				obj.put("AppDomainId", appDomain);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			body = obj.toString();
			// The single event object is sent wrapped in a JSON array.
			body = "[" + body + "]";
			return body;
		}

		@Override
		protected void onProgressUpdate(JSONObject... progress) { }

		@Override
		protected void onPostExecute(Boolean result) { }

	}
	
}
