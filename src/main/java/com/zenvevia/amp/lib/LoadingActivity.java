/*
 * Runs the app's startup screen. It first decides whether startup should run at all. If it should,
 * it shows a splash image with either a progress bar or a loading dialog, and it may show a EULA.
 * From there it either jumps to the start menu or loads content. When offline, it loads the local
 * database and shows an alert. When online, it submits startup values and runs LoadingTask, which
 * passes this activity to the loading service as its delegate for progress, errors and completion.
 * finishedLoading and showMainActivity then pick the next screen: tutorial, subscription screen or
 * home. LaunchPrefs holds the shared launch state: LastSync, LastLaunch and FirstLaunch.
 */
package com.zenvevia.amp.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.datacollection.DataCollectionFragment;
import com.zenvevia.amp.lib.eula.Eula;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.AmpLocationListener;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.messaging.DownloadMessagesCallable;
import com.zenvevia.amp.lib.messaging.Messaging;
import com.zenvevia.amp.lib.subscriptions.TaskPushRegistration;
import com.zenvevia.amp.lib.subscriptions.Topic;
import com.zenvevia.amp.lib.subscriptions.TopicUtils;
import com.zenvevia.amp.lib.sync.LoadingDelegate;
import com.zenvevia.amp.lib.sync.LoadingService;
import com.zenvevia.amp.lib.sync.SubmitStartupValues;
import com.zenvevia.amp.lib.tutorial.TutorialManager;
import com.zenvevia.amp.lib.util.PxConverter;
import com.zenvevia.amp.lib.util.Utils;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.Date;
import java.util.List;

import roboguice.activity.RoboActivity;

/**
 * Acts as the loading delegate, which takes progress, a sticky error flag and completion. It also
 * acts as a one-shot location listener for the launch location, and as a webview manager delegate
 * whose methods here do nothing.
 */
@SuppressWarnings("deprecation")
public class LoadingActivity extends RoboActivity implements LoadingDelegate, AmpLocationListener, AbstractWebviewManager.WebviewManagerDelegate
{
	private static final String TAG = "Cal-LoadingActivity";
	
	/**
	 * Extra keys read from the launching intent. A reset or forced sync makes startup run even
	 * when the app is already open.
	 */
	public static final String RESET_DB_EXTRA = "ResetDatabase";
	public static final String FORCE_SYNC_EXTRA = "ForceSync";
	/**
	 * LastSync is written by LoadingTask after every load attempt, whether or not it succeeded.
	 */
	public static final String LAST_SYNC_TIME = "LastSync";
	public static final String LAUNCH_PREFS = "LaunchPrefs";
	/**
	 * Name of the preferences file that holds a preview app domain id and a preview splash image
	 * path.
	 */
	public static final String PREVIEW_PREFERENCES = "PreviewPrefs";
	public static final String SYNC_LAUNCH_PREF = "SyncLaunch";
	public static final String APP_DOMAIN_PREF = "AppDomainId";
	/**
	 * Key in LaunchPrefs; when it was never written it is read as true, so location sharing is on
	 * by default.
	 */
	public static final String SHARE_LOCATION_PREF = "SendLocationData";
	public static final String SPLASH_PREF = "SplashPath";
	/**
	 * App domain setting key; setupProgressBar falls back to R.bool.show_startup_loading_dialog
	 * when the setting is absent.
	 */
	public static final String ADS_SHOW_STARTUP_LOADING_DIALOG = "showStartupLoadingDialog";
	private static final String TUTORIAL_ITEM_ID_ARG = "StartupTutorialItemId";
	/**
	 * Reassigned in both onCreate and setupSplash, each time from PREVIEW_PREFERENCES.
	 */
	SharedPreferences previewPrefs;
	/**
	 * One minute in milliseconds, used as both the length and the tick interval of the timer in
	 * startTimer.
	 */
	private static final int COUNT_DOWN_TIME = 60000;
	/**
	 * In dp; converted to pixels and added to the configured offset when the progress bar is
	 * placed.
	 */
	private static final int DEFAULT_PROGRESS_BAR_PADDING = 50;
	/**
	 * In dp per side; converted with density and rounded by adding 0.5 before truncation.
	 */
	public static final int HORIZONTAL_BAR_PADDING = 20;
	/**
	 * Read from R.bool.is_pbn in onCreate before setupSplash uses it to pick the pro splash image.
	 */
	private boolean isPbn = false;
	
	
	/**
	 * Injected fields are filled by the Guice-based activity when it is created, before this
	 * class's onCreate body runs.
	 */
	@Inject private AmpLocationManager mLocationManager;
	@Inject private BillingManager billingManager;
	@Inject private SubmitStartupValues submitValues;
	@Inject private SyncCallableService callableSvc;
	@Inject private DownloadMessagesCallable downloadMessageCallable;
	@Inject private Provider<ImageLoader> providerForImageLoader;
	@Inject private HostProvider hostProvider;
	@Inject AnalyticsManager analyticsManager;
	@Inject LoadingService loadingService;
	
	private LoadingTask loadingTask;
	/**
	 * Set in setupProgressBar; it decides whether updateWebservice drives the splash bar or the
	 * bar inside progressDialog.
	 */
	private boolean showStartupLoadingDialog = false;
	private int numServicesUpdating;
	/**
	 * Set by finishedLoading and checked when the startup timer finishes.
	 */
	private boolean finishedSync = false;
	/**
	 * Sticky: handleError sets it, hadError reports it, and nothing in this class clears it.
	 */
	private boolean loadingError;
	/**
	 * True while the subscription screen is open for a result. It keeps showMainActivity from
	 * finishing this activity, and onActivityResult clears it.
	 */
	private boolean subScreenStarted = false;
	
	/**
	 * Created only in dialog mode; finishedLoading dismisses it in the connected branch.
	 */
	private Dialog progressDialog;
	
	
	/**
	 * Opens the analytics session that onStop ends. The "Loading" page view is closed by
	 * logEndPageView in showMainActivity.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		BugSenseHandler.leaveBreadcrumb("Loading");
		Log.d(TAG, "application started:" + System.currentTimeMillis());
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
		analyticsManager.logPageView("Loading", "SplashScreen");
	}

	@Override
	public void onStop()
	{
		// Location updates are dropped whenever the activity stops, so the one-shot request cannot
		// outlive the visible screen.
		super.onStop();
		mLocationManager.removeUpdates(this);
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Sets the splash layout and picks its image in this order: a non-blank preview path loaded
	 * through the image loader, then the pro drawable, then the default drawable looked up by
	 * name. It runs from onCreate and again after a database reset.
	 */
	public void setupSplash()
	{
		setContentView(R.layout.splash);
		boolean isSub = getIntent().getBooleanExtra("is_sub_loading", false);
		ImageView splash = (ImageView) findViewById(R.id.splash_image_view);
		// set the splash image
		if (splash != null) 
		{
			String splashPath = null;
			// first check the preview splash path
			previewPrefs = getSharedPreferences(PREVIEW_PREFERENCES, Context.MODE_PRIVATE);
			if (previewPrefs != null)
			{
				splashPath = previewPrefs.getString(SPLASH_PREF, null);
			}
			if (splashPath != null && splashPath.trim().length() > 0) 
			{
				this.providerForImageLoader.get().displayImage(splashPath, splash);
			} 
			else 
			{
				// check if this is pro or not
				if (isPbn)
				{
					// set the loading screen to our PRO splash image
					splash.setImageResource(R.drawable.splash_pro);
				}
				else
				{
					splash.setImageResource(AppDomain.getResID(getApplicationContext(), getApplicationContext().getResources().getString(
							R.string.splash_image_default),
							"drawable"));
				}
			}
		}

		// A sub loading screen always shows the default splash, overriding any preview or pro
		// image chosen above.
		if (isSub)
		{
			splash.setImageResource(AppDomain.getResID(getApplicationContext(), getApplicationContext().getResources().getString(R.string.splash_image_default),
					"drawable"));
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		previewPrefs = getSharedPreferences(PREVIEW_PREFERENCES, Context.MODE_PRIVATE);
		String appDomainId = previewPrefs.getString(APP_DOMAIN_PREF, null);
		// A blank preview id is ignored, so the configured app domain stays in effect.
		if (appDomainId != null && appDomainId.trim().length() > 0)
		{
			AppDomain.setAppDomainID(appDomainId);
			Log.d(TAG, "PREVIEW APP AppDomainId is " + appDomainId);
		}

		// GCM registration happens only when the resource allows it and a network is available at
		// this moment.
		if (getResources().getBoolean(R.bool.accept_c2dm) && ConnectivityService.networkAvailable())
		{
			Log.d(TAG, "register gcm");
			Messaging.registerGCM(this);
		}

		// Must be read before setupSplash, which uses it to choose the pro splash.
		isPbn = getResources().getBoolean(R.bool.is_pbn);

		boolean isSub = getIntent().getBooleanExtra("is_sub_loading", false);
		boolean isPreview = getIntent().getBooleanExtra("isPreview", false);
		boolean forceSync = getIntent().getBooleanExtra(FORCE_SYNC_EXTRA, false);
		//save screen settings
		LibraryApplication.setScreenInfo(this);
		//Check to see if we should start a sync, or skip ahead
		if (!needStartApp() && !isSub && !isPreview && !forceSync)
		{
			// Reached when the app is already open under another activity and the intent asks for
			// none of sub, preview or forced sync. A reset still runs in the background and then
			// relaunches; otherwise this activity just closes.
			boolean doingReset = getIntent().getBooleanExtra(RESET_DB_EXTRA, false);
			if (doingReset)
			{
				this.new ResetDatabaseTask().execute();
			}
			else
			{
				if (mLocationManager != null)
				{
					mLocationManager.removeUpdates(this);
				}
				finish();
			}
		}
		else
		{
			// setupProgressBar finds the bar in the layout that setupSplash sets, so the order
			// matters.
			setupSplash();
			//Now we know we should be launching, setup the display
			setupProgressBar(); 
			//Check if we should show the eula dialog.			
			final boolean showEula = Boolean.parseBoolean(getResources().getString(R.string.show_eula));
			boolean hasMultipleDomains = getResources().getBoolean(R.bool.has_multiple_domains);

			// With multiple domains (and not a sub loading screen), no sync runs here; the start
			// menu opens, after the EULA when it is required.
			if (hasMultipleDomains && !isSub)
			{
				if (showEula)
				{
					Eula.show(this, new Eula.OnEulaAgreedTo()
					{
						@Override
						public void onEulaAgreedTo()
						{
							skipLaunch();
						}
					});
				}
				else
				{
					skipLaunch();
				}
			}
			else
			{
				// Sub loading screens skip the EULA and go straight to doLaunch.
				if (!isSub && showEula)
				{
					Eula.show(this, new Eula.OnEulaAgreedTo()
					{

						@Override
						public void onEulaAgreedTo()
						{
							doLaunch();
						}
					});
				}
				else
				{
					doLaunch();
				}
			}
			//Request a one time location update
			mLocationManager.requestLocationUpdates(this, 1000, 0, 20000);
		}
	}

	/**
	 * Opens the start menu without loading content. It zeroes progress first, then finishes;
	 * startActivity still launches after finish.
	 */
	private void skipLaunch()
	{
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), StartMenuActivity.class);
		updateWebservice(0, numServicesUpdating);
		this.finish();
		startActivity(intent);
	}
	
	/**
	 * When the days-since-last-launch alert is shown, its buttons decide what happens next. Only
	 * otherwise does the loading service reset and start loading here.
	 */
	private void doLaunch()
	{
		boolean alreadyLaunched = false;
		//Check the time since last launch, if stuff is too old, don't go any further
		if (getResources().getBoolean(R.bool.show_time_since_last_launch_message))
		{
			alreadyLaunched = handleLaunchMessage();
		}
		
		if (!alreadyLaunched)
		{
			loadingService.reset();
			launchLoadingThread();
		}
	}

	
	/**
	 * Started by launchLoadingThread right after LoadingTask begins. When it finishes, it consults
	 * finishedSync, which finishedLoading sets.
	 */
	private void startTimer()
	{
		Factory.getConnectionMode();
		CountDownTimer timer = new CountDownTimer(COUNT_DOWN_TIME, COUNT_DOWN_TIME)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
			}

			@Override
			public void onFinish()
			{
				if (!finishedSync)
				{
				}
			}
		};
		timer.start();
	}
	
	/**
	 * Picks the loading path from the current connection mode. Offline, it loads the local
	 * database and shows the startup alert. Online, it submits startup values and then either
	 * syncs or skips to the main screen.
	 */
	private void launchLoadingThread()
	{
		ConnectionModeService connectionSvc = Factory.createNewConnectionMode();
		if (connectionSvc.getCurrentMode() == ConnectionModeService.OFFLINE_MODE)
		{
			loadingService.loadDatabase();
			Log.e(TAG, "no internet connection");
			showStartupAlert(connectionSvc);
		}
		else
		{
			submitValues.submitAll();
			SharedPreferences settings = getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE);
			// Syncing on launch is the default when the preference was never written. A reset
			// database is always synced again.
			boolean sync = settings.getBoolean(SYNC_LAUNCH_PREF, true);
			// Example: SyncLaunch stored as false and neither extra set, so no sync runs and the
			// main screen opens after 500 ms.
			if (sync || getIntent().getBooleanExtra(FORCE_SYNC_EXTRA, false) || getIntent().getBooleanExtra(RESET_DB_EXTRA, false))
			{
				loadingTask = this.new LoadingTask();
				loadingTask.execute();
				startTimer();
			}
			else
			{
				// The Handler is created on the UI thread, so showMainActivity runs there after
				// the delay, with the splash shown for at least that time.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						showMainActivity();
					}
				}, 500);
			}
		}
	}
	
	/**
	 * Runs launchWebServices off the UI thread. The Handler is built in onPreExecute, which runs
	 * on the UI thread, so the service can post UI work back through it.
	 */
	private class LoadingTask extends AsyncTask<Void, Void, Boolean>
	{
		Handler uiHandler;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			uiHandler = new Handler();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean success = loadingService.launchWebServices(LoadingActivity.this, uiHandler);
			// LastSync is stamped even when launching failed; commit writes synchronously, which
			// is acceptable on this background thread.
			SharedPreferences settings = getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(LAST_SYNC_TIME, System.currentTimeMillis());
			editor.commit();
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// On failure this calls finishedLoading itself so startup still moves on;
			// finishedLoading's connection-mode check then decides between the alert and the main
			// screen.
			if (!result)
			{
				Log.d(TAG, "Error launching app");
				finishedLoading();
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Clears and reloads the database off the UI thread. onCreate skipped the splash and progress
	 * setup on this path, so onPostExecute builds them before launching.
	 */
	private class ResetDatabaseTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			Log.d(TAG, "RESETTING DATABASE");
			loadingService.reset();
			loadingService.loadDatabase();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// The content was deleted, so it is synced again (see launchLoadingThread).
			Log.d(TAG, "RESYNC AFTER RESET");
			setupSplash();
			setupProgressBar();
			doLaunch();
		}
	}
	
	/**
	 * Returns true only when the stale-content alert was shown. LastLaunch is then left unchanged,
	 * so the alert returns on every launch until the user picks Download. Example: max 7 days,
	 * last launch 10 days ago, so 10 >= 7 and the alert shows.
	 */
	private boolean handleLaunchMessage()
	{
		boolean handled = false;
		SharedPreferences settings = getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE);
		long lastLaunchTime = settings.getLong("LastLaunch", 0);
		Log.d(TAG, "last launch:" + lastLaunchTime);
		Date now = new Date();
		long nowTime = now.getTime();
		Log.d(TAG, "now:" + nowTime);
		// A stored value of 0 means no launch was ever recorded. This launch is stored in that
		// case and no alert is shown.
		if (lastLaunchTime != 0)
		{
			// Whole days by integer division: 36 hours gives 1. A clock set before the stored time
			// gives a negative count, so no alert appears.
			long daysSinceLastLaunch = (nowTime - lastLaunchTime) / (1000 * 60 * 60 * 24);
			Log.d(TAG, "days since last launch:" + daysSinceLastLaunch);
			if (daysSinceLastLaunch >= getResources().getInteger(R.integer.max_num_days_since_last_launch))
			{
				showLocalModeAlert();
				handled = true;
			}
			
			if (!handled)
			{
				setLastLaunch(nowTime);
			}
		}
		else
		{
			setLastLaunch(nowTime);
		}
		return handled;
	}
	
	private void setLastLaunch(long time)
	{
		// commit writes synchronously on the calling thread.
		SharedPreferences settings = getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("LastLaunch", time);
		editor.commit();
	}
	
	/**
	 * Local Mode opens the main screen without a sync and without updating LastLaunch. Download
	 * records now as the last launch and runs launchLoadingThread.
	 */
	private void showLocalModeAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.time_since_last_launch_title);
		builder.setMessage(R.string.time_since_last_launch_message);
		builder.setNegativeButton("Local Mode", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				showMainActivity();
			}
		});
		
		builder.setPositiveButton("Download", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				setLastLaunch(new Date().getTime());
				launchLoadingThread();
			}
		});
		
		builder.show();
	}

	/**
	 * Chooses between the splash progress bar and a loading dialog, then lays out or fills
	 * whichever is used. It must run after setupSplash and before progress arrives through
	 * updateWebservice.
	 */
	public void setupProgressBar()
	{
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);

		boolean showBar = getResources().getBoolean(R.bool.show_loading_bar);

		showStartupLoadingDialog = LibraryApplication.getAppDomainSettingBoolean(ADS_SHOW_STARTUP_LOADING_DIALOG,
				getResources().getBoolean(R.bool.show_startup_loading_dialog));
		
		int initialPadding = (int)PxConverter.convertDpToPixel(DEFAULT_PROGRESS_BAR_PADDING);
		
		// The bar is hidden when the resource disables it or when the dialog replaces it.
		if (!showBar || this.showStartupLoadingDialog)
		{
			bar.setVisibility(View.GONE);
		}
		
		if (!this.showStartupLoadingDialog)
		{
			//Look to see where we should position the progress bar
			float splashPadding = LibraryApplication.getAppDomainSettingInt("SyncProgressBarOffset", 0);
			// Any location other than "top" (case-insensitive), including the "bottom" default,
			// pads from the bottom.
			String progressBarLocation = LibraryApplication.getAppDomainSetting("SyncProgressBarLocation", "bottom");
			
			boolean padFromBottom = !progressBarLocation.equalsIgnoreCase("top");
			
			//Need to convert the dp to pixels
			float scale = getResources().getDisplayMetrics().density;
			// Example: at density 1.5, (int)(20 * 1.5 + 0.5) gives 30 px on each side.
			int paddingSides = (int)(HORIZONTAL_BAR_PADDING * scale + 0.5f);
			int paddingTop = 0;
			int paddingBot = 0;
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bar.getLayoutParams();
			// An indeterminate bar gets no vertical padding and keeps its layout position. Only a
			// determinate bar is offset or moved to the top.
			if (padFromBottom && !bar.isIndeterminate())
			{
				paddingBot = (int) (splashPadding * scale + 0.5f) + initialPadding;
			}
			else
			{
				//For top we need to nudge it down 
				if (!bar.isIndeterminate())
				{
					paddingTop = (int) (splashPadding * scale + 0.5f) + initialPadding;
					// The bottom rule is cleared with 0 so it does not conflict with the top
					// alignment just added.
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				}
			}
			
			bar.setPadding(paddingSides, paddingTop, paddingSides, paddingBot);
			
			String syncText = LibraryApplication.getAppDomainSetting("SyncText");
			TextView loadingText = (TextView) findViewById(R.id.loadingText);
			// The loading text changes only for a non-blank SyncText; otherwise the layout's own
			// state is kept.
			if (loadingText != null && syncText != null && syncText.trim().length() > 0)
			{
				loadingText.setVisibility(View.VISIBLE);  
				loadingText.setText(syncText);
				
				//Now check the colors and size
				String syncColor = LibraryApplication.getAppDomainSetting("SyncTextFontColor");
				if(syncColor != null && syncColor.trim().length() > 0)
				{
					int textColor = ColorService.getColorInt(syncColor);
					loadingText.setTextColor(textColor);
				}
				
				int fontSize = LibraryApplication.getAppDomainSettingInt("SyncTextFontSize", 0);
				if(fontSize > 0)
				{
					//Convert the font size in points to pixels
					DisplayMetrics metrics = this.getResources().getDisplayMetrics();
					// Points to pixels: pixels = points / 72 * dpi, where dpi = density * 160.
					// Example: 12 pt at density 2 gives 12 / 72 * 320 ≈ 53.3 px, set in raw pixels
					// so no further scaling applies.
					float screenRes = metrics.density * 160;  // 160 from the DisplayMetrics class
					float fontPoints = fontSize / 72.0f;
					float fontPixelHeight = fontPoints * screenRes; 
					loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPixelHeight);
				}
			}
		}
		else
		{
			//A loading dialog to show
			progressDialog = new Dialog(this, R.style.Dialog_Transparent_NoDim);
			progressDialog.setContentView(R.layout.loading_dialog);
			
			String syncText = LibraryApplication.getAppDomainSetting("SyncText");
			if(syncText != null && syncText.trim().length() > 0)
			{
				TextView textView = (TextView)progressDialog.findViewById(R.id.loading_text);
				textView.setText(syncText);
			}
			
			// Not cancelable, so back cannot close it. It is dismissed by finishedLoading.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}


	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause");
		// The null checks guard lifecycle callbacks in which the injected location manager may not
		// be set.
		if (mLocationManager != null)
		{
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "destroy");
		if (mLocationManager != null)
		{
			mLocationManager.removeUpdates(this);
		}
	}

	
	
	/**
	 * Entry point for every path that leaves startup: the no-sync delay, Local Mode, the startup
	 * alert, finishedLoading, the background image callbacks, and the return from the subscription
	 * screen. It opens the tutorial, subscription screen or home, then finishes unless the
	 * subscription screen is open.
	 */
	private void showMainActivity()
	{
		Intent intent = null;
		LibraryApplication.getAppDomainSettings();
		int tutorialItemId = LibraryApplication.getAppDomainSettingInt(TUTORIAL_ITEM_ID_ARG, 0);
		
		//Check if we should display the tutorial
		if(tutorialItemId > 0 && !TutorialManager.haveSeenTutorial(tutorialItemId))
		{
			intent = Factory.getNavigationManager().getIntentForItemId(tutorialItemId);
		}
		else
		{
			int primarysubscriptionmanagementitemid = LibraryApplication.getAppDomainSettingInt("primarysubscriptionmanagementitemid", 0);
			int firstLaunch = Utils.getPrefInt(LoadingActivity.this, LAUNCH_PREFS, "FirstLaunch", -1);
			Log.d(TAG + "-showMainActivity():", "firstLaunch=" + firstLaunch);
			Log.d(TAG + "-showMainActivity():", "LibraryApplication.IS_FIRST_LAUNCH=" + LibraryApplication.IS_FIRST_LAUNCH);
			// The subscription flow runs only on the first launch of the process. In that branch,
			// the home screen opens when the subscription screen is not started.
			if (primarysubscriptionmanagementitemid > 0 && (LibraryApplication.IS_FIRST_LAUNCH))
			{
				Log.i(TAG, "starting Subscription");
				handleSubscriptions(primarysubscriptionmanagementitemid);
				// When handleSubscriptions opened the subscription screen, intent stays null here.
				// Home then opens later from onActivityResult.
				if (!subScreenStarted)
				{
					intent = Factory.getHomeActivity();
				}
			}
			else
			{
				Log.d(TAG + "-showMainActivity():", "start HomeActivity");
				intent = Factory.getHomeActivity();
			}
		}
		
		if(intent != null)
		{
			// Clears activities above the target if it is already in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// The item id is always forwarded, as 0 when the launching intent had none.
			int startId = this.getIntent().getIntExtra("ItemIdToLoad", 0);
			intent.putExtra("ItemIdToLoad", startId);
			// The legacy tabs open a deep link only when told it is a push.
			intent.putExtra("HandlePush", startId > 0);
			// Tells the next screen it was opened straight from startup.
			intent.putExtra("JustLaunched", true);
			Log.i(TAG, "intent.getComponent()=" + intent.getComponent());
			this.startActivity(intent);
			analyticsManager.logEndPageView("Loading");
		}
		//This should close the loading activity
		if (!subScreenStarted)
		{
			this.finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG + "-onActivityResult():", "requestCode=" + requestCode + " resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// The subscription screen (888) returns to the home screen; other results leave the
		// activity open.
		if (requestCode == DataCollectionFragment.FORM_REQUEST_CODE && resultCode == DataCollectionFragment.FORM_RESULT_CANCELLED)
		{
			// A cancelled form closes startup outright.
			this.finish();
		}
		else if (requestCode == 888)
		{
			// Both flags are cleared before showMainActivity runs again, so it takes the home
			// branch rather than reopening the subscription screen.
			subScreenStarted = false;
			LibraryApplication.IS_FIRST_LAUNCH = false;
			showMainActivity();
		}
	}	

	/**
	 * Marks the app as a topic app and sets the root topic from the subscription setting. On the
	 * first launch it stores FirstLaunch as 0 and registers and filters every required or
	 * auto-subscribed topic. It may also open the subscription screen.
	 */
	private void handleSubscriptions(int _subsId)
	{
		Log.d(TAG + "-handleSubscriptions():", "_subsId=" + _subsId);
		Log.d(TAG, "handleSubscriptions() FIRST=" + LibraryApplication.IS_FIRST_LAUNCH);
		int subsId = LibraryApplication.getAppDomainSettingInt("primarysubscriptionmanagementitemid", 0);
		if (subsId > 0)
		{
			Log.d(TAG, "subsId=" + subsId);
			LibraryApplication.IS_TOPIC_APP = true;// make sure we know this is a push/topic/subscription meta app
			Topic.ROOT_ID = subsId;			
			int firstLaunch = Utils.getPrefInt(LoadingActivity.this, LAUNCH_PREFS, "FirstLaunch", -1);
			Log.d(TAG, "firstLaunch=" + firstLaunch);
			Log.d(TAG, "LibraryApplication.IS_FIRST_LAUNCH=" + LibraryApplication.IS_FIRST_LAUNCH);
			if (LibraryApplication.IS_FIRST_LAUNCH)
			{// this is the first launch
				Utils.setPrefInt(LoadingActivity.this, LAUNCH_PREFS, "FirstLaunch", 0);
				// for the push/topic/subscription/meta app, when the app launches for
				// the very 1st time we auto subscribe/require to any/all topics that are auto-subscribe or required
				List<Item> l_raas = TopicUtils.getRequiredAndAutoSubscribed();
				Log.i(TAG, "l_raas=" + l_raas);
				if (l_raas != null && l_raas.size() > 0)
				{
					Topic t = null;
					for (Item ii : l_raas)
					{
						t = new Topic(ii);
						Log.d(TAG, "req/auto t=" + t);
						// One registration task per topic, each executed with that topic and true,
						// plus RSS and event filtering switched on for it.
						new TaskPushRegistration(this, hostProvider, downloadMessageCallable, callableSvc).execute(t, true);
						TopicUtils.setFilteredRSS(t, true);
						TopicUtils.setFilteredEvents(t, true);
					}
				}

				Log.d(TAG, "TopicUtils.getFilteredEvents()=" + TopicUtils.getFilteredEvents());

				// show the subscription screen if it should be shown
				if (TopicUtils.shouldShowSubScreen())
				{
					Log.d(TAG, "start Subscriptions intent");
					Intent intent = Factory.getNavigationManager().getIntentForItemId(subsId);
					// Started for a result under request code 888; onActivityResult then opens the
					// home screen.
					subScreenStarted = true;
					// Request code 888 is what onActivityResult matches to reopen
					// showMainActivity.
					startActivityForResult(intent, 888);
				}
			}
		}
	}

	@Override
	public void reloadWebview(String content)
	{
	}

	@Override
	public void updateWebservice(int progress, int max)
	{
		// The mode chosen in setupProgressBar decides which bar receives the update; in dialog
		// mode nothing happens until the dialog exists.
		if (!showStartupLoadingDialog)
		{
			ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
			
			bar.setMax(max);
			
			bar.setProgress(progress);
			
			Log.d(TAG, "set progress bar: " + progress +" max is " + max);
		}
		else
		{	
			if (progressDialog != null)
			{
				ProgressBar pb = (ProgressBar)progressDialog.getWindow().findViewById(R.id.loading_dialog_progress_bar);
				pb.setMax(max);
				pb.setProgress(progress);
			}
		}
	}

	@Override
	public void handleError()
	{
		// Once set, the flag stays true for the life of this activity.
		this.loadingError = true;
	}

	@Override
	public boolean hadError()
	{
		return this.loadingError;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Logs the launch location once, then drops updates so later fixes are ignored.
		Log.d(TAG, "have location " + location.getLatitude() + "," + location.getLongitude());
		analyticsManager.logLaunchLocation(location.getLatitude(), location.getLongitude());
		mLocationManager.removeUpdates(this);
	}

	/**
	 * Scans up to 1024 running tasks and stops at the first one whose base activity belongs to
	 * this package, but only when the intent carries no ItemIdToLoad. Startup is needed only if
	 * that task holds a single activity. Example: home already open on top of this task gives 2
	 * activities, so false. No match, or an ItemIdToLoad extra, gives true.
	 */
	private boolean needStartApp()
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1024);
		if (!tasksInfo.isEmpty())
		{
			String ourAppPackageName = getPackageName();
			for (ActivityManager.RunningTaskInfo taskInfo : tasksInfo)
			{
				if (ourAppPackageName.equals(taskInfo.baseActivity.getPackageName())
						&& getIntent().getIntExtra("ItemIdToLoad", -1) == -1)
				{
					//Only start the app if this is the only activity in our task
					return taskInfo.numActivities == 1;
				}
			}
		}
		return true;
	}

	@Override
	public void onLocationSourceUnavailable()
	{
		// we don't really care if it's unavailable
	}
	
	@Override
	public void finishedLoading()
	{
		//Reload the app domain settings. These could be populated or not
		finishedSync = true;
		// finishedSync is set before anything else so the timer sees completion however this
		// method ends.
		LibraryApplication.populateAppDomainSettings();
		
		String host = hostProvider.getDataServiceUrl();
		// Non-production hosts get a toast naming the data service URL.
		if (!hostProvider.isProduction())
		{
			Toast.makeText(this, "Connecting to " + host, Toast.LENGTH_LONG).show();
		}
		
		//If we are in local mode, display the startup alert. Otherwise attempt to show the main activity.
		ConnectionModeService svc = Factory.getConnectionMode();
		if (svc.getCurrentMode() != ConnectionModeService.CONNECTED_MODE) 
		{
			showStartupAlert(svc);
		}
		else
		{
			// only get location if the user has opted in for it
			SharedPreferences settings = getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE);
			// Location is sent only when both the user preference (default true) and the app
			// domain setting (default false) allow it.
			boolean shareLocationSetting = settings.getBoolean(SHARE_LOCATION_PREF, true);
			boolean sendLocationData = LibraryApplication.getAppDomainSettingBoolean("SendLocationAtStartup", false);
			if (shareLocationSetting && sendLocationData)
			{
				mLocationManager.requestLocationUpdates(this);
				mLocationManager.scheduleSendLocationToServer();
			}
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			
			SharedPreferences sharedPrefs = getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE);
			sharedPrefs.edit();
			int firstLaunch = Utils.getPrefInt(LoadingActivity.this, LAUNCH_PREFS, "FirstLaunch", -1);
			// -1 means FirstLaunch was never stored; it becomes 0 after the first completed load.
			if(firstLaunch == -1){
				Utils.setPrefInt(LoadingActivity.this, LAUNCH_PREFS, "FirstLaunch", 0);
			}
			setupInAppBilling();
			
			//Now check to see if we have a bg image
			String backgroundImagePath = LibraryApplication.getAppDomainSetting("bgimagepath");
			Log.d(TAG + "-finishedLoading():", "backgroundImagePath=" + backgroundImagePath);
			// A non-blank background image is fetched before the main screen opens; otherwise the
			// main screen opens now.
			if(backgroundImagePath != null && backgroundImagePath.trim().length() > 0)
			{
				this.downloadDefaultBackground(backgroundImagePath);
			}
			else
			{
				showMainActivity();
			}
		}
	}
	
	private void setupInAppBilling()
	{
		billingManager.setupBilling();
	}

	/**
	 * Builds its title and message from the given connection mode service; OK dismisses and
	 * continues to the main screen.
	 */
	public void showStartupAlert(ConnectionModeService svc)
	{
		// if there is no data or we are forcing local mode
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(svc.getStartupMessageTitle());
		alertDialogBuilder.setMessage(svc.getStartupMessage());
		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// if this button is clicked, just close the dialog box and continue to start up
				dialog.dismiss();
				showMainActivity();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	@Override
	public void onCompleteImageDownload()
	{
	}

	@Override
	public void onStartImageDownload()
	{
	}
	
	
	/*Image Loading*/
	private void downloadDefaultBackground(String backgroundImagePath)
	{
		// Sizes the cached-file check and any download to the full screen. A cached image opens
		// the main screen at once. Otherwise the failed, completed and cancelled callbacks each
		// call showMainActivity, so startup continues even when the download fails.
		int width = LibraryApplication.getScreenWidth();
		int height = LibraryApplication.getScreenHeight();
		boolean isFullScreen = true;
		if(ImageFinder.isFileCached(backgroundImagePath, width, height, isFullScreen))
		{
			this.showMainActivity();
		}
		else
		{
			Log.d(TAG + "-downloadDefaultBackground():", "NOT Cached backgroundImagePath=" + backgroundImagePath);
			DisplayImageOptions options = new ImageParams(width,height,isFullScreen).createNewOptions();
			
			ImageLoader loader =providerForImageLoader.get();
			loader.loadImage(backgroundImagePath, options, new ImageLoadingListener(){
				//Show a progress bar
				View progressBar;
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					// The secondary progress bar is shown only if the current layout contains it.
					progressBar = findViewById(R.id.progress_bar_secondary);
					if(progressBar != null)
					{
						progressBar.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					LoadingActivity.this.showMainActivity();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					//Hide the progress bar
					progressBar = findViewById(R.id.progress_bar_secondary);
					if(progressBar != null)
					{
						progressBar.setVisibility(View.GONE);
					}
					LoadingActivity.this.showMainActivity();
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{
					LoadingActivity.this.showMainActivity();
				}
			});
		}
	}
}
