/*
 * Shows one content item as an HTML page in a web view inside a fragment, with optional title,
 * header, map action and share controls. onCreate reads the item, type and content from the
 * arguments and starts a menu download. onCreateView starts SettingsTask, which resolves the
 * landmark, map and parent settings off the main thread and then builds the interaction bar or
 * email button and the title. Meanwhile setupWebview configures the web view and loads content
 * through UpdateWebviewTask, and two shared flags keep the progress indicator up while either the
 * content update or an image download is pending. Sharing goes to Facebook, Twitter or an email
 * intent, with Facebook session results and Twitter login results arriving through
 * onActivityResult; on each resume and after the menu download, the first menu item of type header
 * is placed in the static header container.
 */
package com.zenvevia.amp.lib.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.HeaderI;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.menu.MenuManager;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;
import com.zenvevia.amp.lib.photoshare.PhotoshareConstants;
import com.zenvevia.amp.lib.res.ResourceUtils;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.twitter.TwitterHelper;
import com.zenvevia.amp.lib.uielements.InteractionBar;
import com.zenvevia.amp.lib.uielements.ObservableWebView;
import com.zenvevia.amp.lib.uielements.PageInteractionBar;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.inject.Inject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own delegate for tweets, web view manager callbacks, the interaction bar, the header
 * and the menu data source, so the helper objects call back into the methods below.
 */
public class PageFragment extends AmpFragment implements PhotoshareConstants, TwitterHelper.TweetDelegate,
      AbstractWebviewManager.WebviewManagerDelegate, InteractionBar.InteractionBarHost,
      HeaderI, MenuManager.MenuDataSource
{
   /**
    * Argument and setting key; a non-null argument string overrides the parent's setting in
    * setupInteractionBarSettings.
    */
   public static final String DISPLAY_INTERACTION_BAR_IEP = "displayinteractionbar";
   /**
    * Key for where the title goes; only page, location and event items read it, and every other
    * type uses the navigation bar.
    */
   public static final String TITLE_LOCATION_IEP = "titlelocation";
   /**
    * Argument key whose boolean string is passed to the web client's setLeaveApp; an absent or
    * empty value leaves the client as initialized.
    */
   public static final String IEP_EXTERNAL_LINKS = "externallinks";
   public static final String TITLE_LOCATION_TOP_OF_SCREEN = "topofscreen";
   public static final String TITLE_LOCATION_DEFAULT = TITLE_LOCATION_TOP_OF_SCREEN;
   public static final String TITLE_LOCATION_NAVIGATION_BAR = "navigationbar";

   /**
    * Base for links built by getShareUrl, which appends "i/" and the item's tree id.
    */
   protected static final String SHARE_URL = "http://s.share.example/";

   /**
    * Menu item ids compared in onOptionsItemSelected; DIRECTIONS and TOUR_MAP share the value 3,
    * so a tour map item selection runs the DIRECTIONS case.
    */
   protected static final int MAP = 2;
   protected static final int DIRECTIONS = 3;
   protected static final int TOUR_MAP = 3;

   /**
    * Stays -1 until setupLandmarkId runs; SettingsTask and the map and directions intents all read
    * it.
    */
   private int landmarkId = -1;
   private String itemType;
   private int mapId;
   private int tourId;
   private Item item;
   private String title;
   private String titleLocation;
   private boolean showMapItem;
   private boolean showEmail;
   private boolean showShare;
   private AmpLocation location;
   private boolean displayInteractionBar;
   /**
    * Together with imageDownloadInProgress decides when the progress indicator may hide: it is
    * hidden only once both are false.
    */
   private boolean cssUpdateInProgress = false;
   private boolean imageDownloadInProgress = false;
   
   /**
    * Forwards lifecycle calls and activity results to the Facebook SDK so pending share dialogs
    * and sessions can complete.
    */
   private UiLifecycleHelper uiHelper;

   @Inject
   private FacebookHelper facebookHelper;

   protected PageInteractionBar interactionBar;
   
   private static final int PROGRESS_ANIMATION_TIME_MILLIS = 1000;
   private static final int WEBVIEW_ANIMATION_TIME_MILLIS = 2000;

   /**
    * Receives the content and the external links flag in setupWebview before it is set on the web
    * view.
    */
   protected @Inject AmpWebViewClient webClient;
   private List<Item> menuItems;
   /**
    * Recreated in each onResume and shut down in each onPause, so it is usable between the two.
    */
   TextToSpeech tts;
   private static final String TAG = "Head-PageFragment";
   
   @Inject private MenuManager menuManager;
   
   /**
    * Labels shown in the share dialog and matched case-insensitively against the shareoptions
    * setting.
    */
   private final String FACEBOOK = "Facebook";
   private final String TWITTER = "Twitter";
   private final String EMAIL = "Email";

   /**
    * Rebuilt on each share request; the dialog listener indexes it by the tapped position, so it
    * must match the labels shown, including the trailing Cancel.
    */
   private List<String> shareItems;

    
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The inherited rootId becomes -1 when the Id argument is missing; the same id keys
      // favorites, settings lookups and WebViewManager.
      rootId = getArguments().getInt("Id", -1);
      itemType = getArguments().getString("ItemType");
      // Defaulting to None keeps the later equalsIgnoreCase calls on itemType from running on
      // null.
      if (itemType == null)
         itemType = "None";

      item = (Item) getArguments().get("Item");

      String htmlFile = getArguments().getString("Html");
      // The EULA screen hides the options menu and the action bar's home, up and title, so the
      // page shows only the agreement.
      if (htmlFile != null && htmlFile.equalsIgnoreCase("eula"))
      {
         hideOptionsMenu = true;
         getSherlockActivity().getSupportActionBar().setDisplayShowHomeEnabled(false);
         getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
         getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
      }
      
      // Needs facebookHelper injected by this point; the helper's onCreate has to run before the
      // other uiHelper lifecycle calls.
      uiHelper = new UiLifecycleHelper(getActivity(), facebookHelper.getStatusCallback());
      uiHelper.onCreate(savedInstanceState, FacebookHelper.getAppId());
      
      // The download ends in onFinishedLoading, which builds the header if the view exists by
      // then.
      menuManager.init(getActivity(), getArguments().getInt("Id"), this, getArguments());
      menuManager.startMenuDownload();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Uses the page layout; subclasses can call the four-argument form with another layout.
      View view = onCreateView(inflater, container, savedInstanceState, R.layout.page);
      
      return view;
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId)
   {
      View view = super.onCreateView(inflater, container, savedInstanceState, layoutId);
      
      // Looked up before the tasks start, since UpdateWebviewTask and the image download callbacks
      // show and hide it.
      progressIndicator = view.findViewById(R.id.webview_progress);
      
      // The unknown flag skips all content setup and leaves the view empty; onShowedAndCreated
      // then shows an update alert.
      if (!getArguments().getBoolean("unknown"))
      {
         // SettingsTask and the web view load run at the same time; SettingsTask touches views
         // only in its onPostExecute.
         SettingsTask task = new SettingsTask(view);
         task.execute();
         
         View layout = view.findViewById(R.id.scrollview);
         
         setupBackground(layout);
         // Content has to be stored before setupWebview, which hands it to the web client and
         // loads it.
         setupContent(getArguments().getString("Content"));
         setupWebview(view);
         if (getActivity().getTitle() == null)
         {
            getActivity().setTitle(getString(R.string.information));
         }
         
      }

      return view;
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Stops the webview's JavaScript (e.g. video playback) from running in the
      // background; WebView.onPause is called through reflection.
      
      try {
        // Every reflection failure is caught and ignored, so the Facebook and speech cleanup below
        // still runs.
        Method m = Class.forName("android.webkit.WebView").getMethod("onPause", (Class[])null );

        if (m != null) {
            m.invoke(webview, (Object[])null);
        }

    } catch(ClassNotFoundException cnfe) { }
      catch(NoSuchMethodException nsme) { }
    catch(InvocationTargetException ite) { }
    catch(IllegalAccessException iae) { }
      
      uiHelper.onPause();
      // Releases the engine made in onResume; a new one is made on the next resume.
      tts.shutdown();
   }

   @Override
   public void onResume()
   {

      super.onResume();
      uiHelper.onResume();

      
      // The language can only be set once the engine reports initialization, so it is set inside
      // the callback.
      tts = new TextToSpeech (getActivity(), new TextToSpeech.OnInitListener ()
      {
          @Override
          public void onInit (int status)
          {
              tts.setLanguage (Locale.US);
          }
      });
      
      // Set up header for l_header
      setupHeaderI();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      uiHelper.onSaveInstanceState(outState);
      
   }
   
   @Override
   public void onDestroy()
   {
       super.onDestroy();
       uiHelper.onDestroy();
   }

   public Item getItem()
   {
      return item;
   }

   /**
    * Runs on the SettingsTask background thread. Precedence: the displayinteractionbar argument,
    * then for page, location or event items the parent's setting defaulting to false, otherwise
    * false. For example an argument of "TRUE" gives true through Boolean.valueOf, while any other
    * string gives false.
    */
   protected void setupInteractionBarSettings(int parentId)
   {
      // Syncs the item's favorite flag with the stored state so the interaction bar's left button
      // reflects it.
      boolean isFavorite = ItemManager.itemIsFavorite(rootId);
      if (item != null)
         item.setFavorite(isFavorite);
      String displayInteractionBarIep = getArguments().getString(DISPLAY_INTERACTION_BAR_IEP);
      if (displayInteractionBarIep != null)
      {
         displayInteractionBar = Boolean.valueOf(displayInteractionBarIep);
      }
      else if (itemType.equalsIgnoreCase("page") || itemType.equalsIgnoreCase("location")
            || itemType.equalsIgnoreCase("event"))
      {
         displayInteractionBar = SettingsManager.getBooleanSetting(parentId, DISPLAY_INTERACTION_BAR_IEP, false);
      }
      else
      {
         displayInteractionBar = false;
      }
   }

   /**
    * Also runs in the background: for page, location and event items the argument wins over the
    * parent's setting, which defaults to top of screen; every other type puts the title in the
    * navigation bar.
    */
   protected void setupTitleBarSettings(int parentId)
   {
      String titleLocationIep = getArguments().getString(TITLE_LOCATION_IEP);
      if (itemType.equalsIgnoreCase("page") || itemType.equalsIgnoreCase("location")
            || itemType.equalsIgnoreCase("event"))
      {
         if (titleLocationIep != null)
         {
            titleLocation = titleLocationIep;
         }
         else
         {
            titleLocation = SettingsManager.getStringSetting(parentId, TITLE_LOCATION_IEP, TITLE_LOCATION_DEFAULT);
         }
      }
      else
      {
         titleLocation = TITLE_LOCATION_NAVIGATION_BAR;
      }
   }

   /**
    * Depends on SettingsTask results: a mapId of 0 means no map was found, so the map button is
    * hidden.
    */
   protected void setupInteractionBar(View rootView)
   {
      interactionBar = (PageInteractionBar) rootView.findViewById(R.id.interaction_bar);
      // Falls back to the layout's web view when setupWebview has not stored one yet.
      interactionBar.init(this, (ObservableWebView) (webview != null ? webview : rootView.findViewById(R.id.webview)), false);
      if (mapId == 0)
      {
         interactionBar.hideMapButton();
      }
      
   }

   /**
    * Only the top of screen location shows the in-page title and divider; the activity title then
    * becomes the generic or location label instead of the item name.
    */
   protected void setupPageTitle(View rootView)
   {
      if (titleLocation.equalsIgnoreCase(TITLE_LOCATION_TOP_OF_SCREEN))
      {
         TextView title = (TextView) rootView.findViewById(R.id.page_title);
         TextView info = (TextView) rootView.findViewById(R.id.page_info);
         View title_divider = rootView.findViewById(R.id.page_title_divider);
         View info_divider = rootView.findViewById(R.id.page_info_divider);
         title.setVisibility(View.VISIBLE);
         if (item != null)
            title.setText(item.getName());
         setTextColor(title);
         title_divider.setVisibility(View.VISIBLE);

         setTextColor(info);
         String activityTitle = getAlternateTitle();
         getActivity().setTitle(activityTitle);
         String headerDetail = getHeaderDetail();
         Log.d("Head-PageFragment-setupPageTitle():", "headerDetail=" + headerDetail);
         // Location pages never show the detail line; other types show it when getHeaderDetail
         // returns a value, by default the location name found by SettingsTask.
         if (!itemType.equalsIgnoreCase("location") && headerDetail != null)
         {
            info.setVisibility(View.VISIBLE);
            info.setText(headerDetail);
            info_divider.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Subclasses can override this to supply another detail line; returning null hides it.
    */
   protected String getHeaderDetail()
   {
      return location != null ? location.getName() : null;
   }

   protected String getAlternateTitle()
   {
      return itemType.equalsIgnoreCase("location") ? getResources().getString(R.string.page_title_location)
            : getResources().getString(R.string.page_title_generic);
   }

   public void setLandmarkId(int landmarkId)
   {
      this.landmarkId = landmarkId;
   }

   public int getLandmarkId()
   {
      return landmarkId;
   }

   /**
    * A location item is its own landmark; otherwise, or when that id is not positive, the landmark
    * is looked up from rootId, so a location with rootId 0 also goes through the lookup.
    */
   public void setupLandmarkId()
   {
      if (itemType.equalsIgnoreCase("location"))
         landmarkId = rootId;
      if (landmarkId <= 0)
         landmarkId = LocationInfoManager.getLocationIdForId(rootId);
   }

   /**
    * Pairs with the unknown check in onCreateView, where all content setup was skipped.
    */
   public void onShowedAndCreated()
   {
      if (getArguments().getBoolean("unknown"))
      {
         NavigationManagerImpl.showUpdateAlert(getActivity());
      }
   }

   /**
    * showShare is set false here, so the layout shows only when the emailbutton argument parses as
    * true, and its button then sends the email intent.
    */
   private void setupEmailButton(View view)
   {
      LinearLayout emailLayout = (LinearLayout) view.findViewById(R.id.email_layout);
      if (emailLayout != null)
      {
          showEmail = false;
          showShare = false;
          showEmail = Boolean.parseBoolean(getArguments().getString("emailbutton"));

          if (!showEmail && !showShare)
          {
             emailLayout.setVisibility(View.GONE);
          }
          else
          {
             emailLayout.setVisibility(View.VISIBLE);
             Button emailButton = (Button) view.findViewById(R.id.email_button);
             emailButton.setOnClickListener(new View.OnClickListener()
             {
                public void onClick(View v)
                {
                   if(showEmail)
                      handleEmailIntent();
                   else
                      handleShareIntent();
                }
             });
          }
      }
   }

   /**
    * Subject is the title field and the text is the share link from getShareUrl.
    */
   private void handleEmailIntent()
   {
      Intent i = new Intent(android.content.Intent.ACTION_SEND);
      i.setType("text/html");
      i.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
      i.putExtra(android.content.Intent.EXTRA_TEXT, getShareUrl());

      startActivity(i);
   }

   private void handleShareIntent()
   {
      Log.d(TAG, "handleShareIntent");
      
      // shareoptions is a comma-separated list whose entries are not trimmed; unknown entries are
      // dropped, so for example "twitter,sms,email" yields Twitter and Email, while " email" with
      // a leading space is dropped.
      String[] shareOptionsArray = LibraryApplication.getAppDomainSetting("shareoptions", "").split(",");
      
      shareItems = new ArrayList<String>();
      
      for (String option : shareOptionsArray)
      {
        if (option.equalsIgnoreCase(FACEBOOK))
            shareItems.add(FACEBOOK);
        else if (option.equalsIgnoreCase(TWITTER))
            shareItems.add(TWITTER);
        else if (option.equalsIgnoreCase(EMAIL))
            shareItems.add(EMAIL);
        
    }
      
      // With no recognized option no dialog is shown at all.
      if (shareItems.size() == 0) return;

    // The array is sized before Cancel is added, so toArray allocates a larger one and every label
    // including Cancel is shown.
    String[] shareItemsArray = new String[shareItems.size()];
      
    shareItems.add("Cancel");
      
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      builder.setTitle("Select Share Option");
      builder.setItems(shareItems.toArray(shareItemsArray), new DialogInterface.OnClickListener()
      {

         public void onClick(DialogInterface dialog, int pos)
         {
            // Shadows the item field; this is the chosen label, and Cancel or any other label only
            // dismisses the dialog.
            String item = shareItems.get(pos);        
          
           if (item.equalsIgnoreCase(FACEBOOK))
           {
               handleFacebookShare();
           }
            else if (item.equalsIgnoreCase(TWITTER))
            {
               handleTwitterShare();
            }
            else if (item.equalsIgnoreCase(EMAIL))
            {
               handleEmailIntent();
            }
            else
            {
               dialog.dismiss();
            }
         }
      });
      
      builder.show();
   }

   /**
    * When not logged in, starts the login flow, whose result comes back in onActivityResult and
    * posts the tweet there; when logged in, posts right away and handleTweetResult reports the
    * outcome.
    */
   protected void handleTwitterShare()
   {
      if (!TwitterHelper.sharedHelper(getActivity()).loggedIn)
      {
         AnalyticsManager.twitterLoginInteractionBar();
         TwitterHelper.sharedHelper(getActivity()).login(this, LibraryApplication.context.getPackageName());
      }
      else
      {
         TwitterHelper.sharedHelper(getActivity()).postTweet(getShareUrl(), this);
      }

   }

   /**
    * Three paths: the native share dialog when the Facebook app can present it, otherwise the web
    * feed dialog, opening a read session first when none is active. The item's name is read in the
    * first and last paths, so item must be set.
    */
   protected void handleFacebookShare()
   {
      if (FacebookDialog.canPresentShareDialog(getActivity(),
            FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
      {
         FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
               .setApplicationId(FacebookHelper.getAppId())
                .setName(item.getName())
               .setLink(getShareUrl())
               .build();
         // Tracking the call lets uiHelper match the result later delivered to onActivityResult.
         uiHelper.trackPendingDialogCall(shareDialog.present());
      }
      else  if (!Factory.fbSessionActive())
      {
         AnalyticsManager.twitterLoginInteractionBar();
         Session session = facebookHelper.getSession();
         // The feed dialog opens only when the session callback reports an opened state; other
         // states do nothing.
         session.openForRead(new Session.OpenRequest(this).setCallback(new Session.StatusCallback()
         {
            public void call(Session session, SessionState state, Exception exception)
            {
               if (state.isOpened())
               {
                  postFacebookAlternative();
               }
            }
         }));
      }
      else
      {
         postFacebookAlternative();
      }
   }

   private void postFacebookAlternative()
   {
      // Create params bundle to add into webdialog
      Bundle params = new Bundle();
      params.putString("name", item.getName());
      params.putString("link", getShareUrl());
      
      facebookHelper.getSession();
      
      // Build the feed dialog with all params added
      WebDialog feedDialog = (
              new WebDialog.FeedDialogBuilder(getActivity(),
                   facebookHelper.getSession(),
                      params))
              .setOnCompleteListener(new WebDialog.OnCompleteListener() 
              {
                  @Override
                  public void onComplete(Bundle values,FacebookException error) 
                  {
                      if (error == null) {
                          // When the story is posted, echo the success
                          final String postId = values.getString("post_id");
                          // A result with no error and no post_id shows no message.
                          if (postId != null) {
                              Toast.makeText(getActivity(),
                                      R.string.fb_share_success,
                                      Toast.LENGTH_SHORT).show();
                          }
                      } else if (error instanceof FacebookOperationCanceledException) {
                          // User clicked the "x" button
                          Toast.makeText(getActivity().getApplicationContext(), 
                                  "Publish cancelled", 
                                  Toast.LENGTH_SHORT).show();
                       } else {
                           // Generic, ex: network error
                          Toast.makeText(getActivity(), 
                                  R.string.fb_post_error_message, 
                                  Toast.LENGTH_SHORT).show();
                       }
                  }
              })
              .build(); 
      feedDialog.show();
   }

   /**
    * Returns an empty string when no item is set; for example an item with tree id 42 gives
    * SHARE_URL followed by i/42.
    */
   protected String getShareUrl()
   {
      return item != null ? SHARE_URL + "i/" + item.getTreeId() : "";  
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      // Every result goes to uiHelper first, whatever the request code, so Facebook dialogs and
      // sessions complete.
      uiHelper.onActivityResult(requestCode, resultCode, data, null);
      
      if (resultCode == Activity.RESULT_OK && requestCode == TwitterHelper.LOGIN_REQUEST)
      {
         Uri uri = Uri.parse(data.getStringExtra("Url"));
         if (uri != null && uri.toString().startsWith("amp://twitter"))
         {
            // handleLoginCallback reports back through this handler, and a message with arg1 equal
            // to 1 triggers posting the tweet.
            Handler handler = new Handler()
            {
               public void handleMessage(Message msg)
               {
                  super.handleMessage(msg);
                  if (msg.arg1 == 1)
                     TwitterHelper.sharedHelper(getActivity()).postTweet(getShareUrl(), PageFragment.this);
               }
            };

            TwitterHelper.sharedHelper(getActivity()).handleLoginCallback(uri, handler);
         }
      }
      else if (requestCode == TwitterHelper.LOGIN_REQUEST)
      {
         // A login request that did not return RESULT_OK shows the tweet error.
         Toast.makeText(getActivity(), R.string.tweet_error_message, Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * For form items every "post" in the content becomes "get", so a form with method="post"
    * submits by GET; the replace is case-sensitive and applies anywhere in the text.
    */
   public void setupContent(String newContent)
   {
      content = newContent;
      if (itemType.equalsIgnoreCase("form"))
         content = content.replace("post", "get");
   }

   /**
    * Turns on JavaScript with the amp bridge, disables caching and sets up the web client with the
    * content before any load starts.
    */
   public void setupWebview(View view)
   {
      if (webview == null)
         webview = (WebView) view.findViewById(R.id.webview);

      webview.setHorizontalScrollBarEnabled(false);
      webview.getSettings().setJavaScriptEnabled(true);
      // Page scripts reach JavascriptInterface.playMedia through the name amp.
      webview.addJavascriptInterface(new JavascriptInterface(), "amp");
      webview.setWebChromeClient(new WebChromeClient());
      webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      webview.setWillNotCacheDrawing(true);
      
      webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
      // LOAD_NO_CACHE makes each load fetch resources again instead of using the web view cache.
      webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      webClient.init(getActivity(), content);
      webview.setWebViewClient(webClient);

      String leaveAppString = getArguments().getString(IEP_EXTERNAL_LINKS);
      if (leaveAppString != null && !"".equals(leaveAppString))
      {
         boolean leaveApp = Boolean.parseBoolean(leaveAppString);
         webClient.setLeaveApp(leaveApp);
      }

      loadWebviewContent(view);
   }

   private void showProgressIndicator()
   {
      if (progressIndicator != null)
         progressIndicator.setVisibility(View.VISIBLE);
   }
   
   /**
    * Fades to transparent rather than changing visibility on newer platforms; before API 12 it
    * becomes INVISIBLE.
    */
   private void hideProgressIndicator()
   {
      if (progressIndicator != null)
         animateAlphaFadeCompat(progressIndicator, false, PROGRESS_ANIMATION_TIME_MILLIS);
   }
   
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void animateAlphaFadeCompat(View view, boolean fadeIn, int durationMillis)
    {
        // ViewPropertyAnimator needs API 12; older versions switch visibility at once with no
        // animation. On newer versions the view stays VISIBLE at alpha 0, so a later fade in
        // restores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            float alphaTarget = 0f;
            if (fadeIn) alphaTarget = 1f;
            view.animate()
            .alpha(alphaTarget)
            .setDuration(durationMillis);
        }        
        else
        {
           if (fadeIn) view.setVisibility(View.VISIBLE);
           else view.setVisibility(View.INVISIBLE);
        }
    }

   /**
    * Chooses the source by precedence: the Html argument (eula or attribution raw resources,
    * otherwise an empty page), then the parkingPercentFull argument, then the stored content.
    */
   public void loadWebviewContent(View view)
   {
      // Load content for special files
      String htmlFile = getArguments().getString("Html");
      if (htmlFile != null)
      {
         String data = null;
         if (htmlFile.equalsIgnoreCase("eula"))
         {
            data = ResourceUtils.loadResToString(R.raw.eula, getActivity());
         }
         else if (htmlFile.equalsIgnoreCase("attribution"))
         {
            data = ResourceUtils.loadResToString(R.raw.attribution, getActivity());
            // Appends the Play services license text in a wrapping pre block after the attribution
            // resource.
            data += "Google Play Services <pre style=\"white-space:normal;\">" + GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getActivity()) + "</pre>";            
         }
         if (data != null)
         {
            UpdateWebviewTask task = new UpdateWebviewTask(view);
            task.execute(new String[]{data});
         }
            
         else
         {
            // Any other Html name loads an empty document directly, without the background task.
            String htmldata = "<html><body></body></html>";
            loadWebviewContent(htmldata, view);
         }
      }

      // Add in dynamic percent if needed
      else if (getArguments().getString("parkingPercentFull") != null)
      {
         String percentFull = getArguments().getString("parkingPercentFull");
         String data = content;
         // Both the plain and the entity-encoded forms of the %i% marker are replaced; for example
         // percentFull 75 turns %i% into 75&#37;, which renders as 75%.
         String percentString = percentFull + "&#37;";
         data = data.replace("%i%", percentString).replace("&#37;i&#37;", percentString);

         // WebViewManager runs on the main thread here with false as its third argument, while
         // UpdateWebviewTask passes true.
         WebViewManager man = new WebViewManager(rootId);
         data = man.getHtmlContent(this, data, false, itemType);
         loadWebviewContent(data, view);
      }
      // Load normally
      else
      {
         loadCachedFile(true, view);
      }
   }

   /**
    * Processes the stored content field in the background and loads the result in onPostExecute.
    */
   private void loadCachedFile(boolean firstLoad, View view)
   {
      UpdateWebviewTask task = new UpdateWebviewTask(view);
      task.execute(new String[]{content});

   }

   
   /**
    * Does nothing when no view is given; the base URL lets relative references in the HTML resolve
    * against the app's drawable resources.
    */
   private void loadWebviewContent(String content, View view)
   {
      
      if (view != null)
      {
         // The page's own web view: an HTML header added above it also carries the id webview.
         WebView webview = this.webview != null ? this.webview : (WebView) view.findViewById(R.id.webview);
         webview.setBackgroundColor(Color.TRANSPARENT);
         webview.loadDataWithBaseURL("file:///android_res/drawable/", content, "text/html", "UTF8", null);
      }
   }


   /**
    * The map item replaces item 106 from the superclass menu and always shows in the action bar;
    * its id, MAP or TOUR_MAP, is chosen in SettingsTask.
    */
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      if (hideOptionsMenu)
      {
         menu.clear();
      }
      else
      {
         super.onCreateOptionsMenu(menu, inflater);
         if (showMapItem)
         {
            menu.removeItem(106);
            menu.add(Menu.NONE, mapItemId, 1, "Map")
                  .setIcon(getResources().getDrawable(R.drawable.map_option)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
      }

   }

   /**
    * Set by SettingsTask; 0 until then.
    */
   private int mapItemId;
   private WebView webview;
   private String content;
   private View progressIndicator;
   
   /**
    * Any other id still reaches the superclass but this method returns false.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         case MAP:
            showGpsMap();
            return true;
         case DIRECTIONS:
            // Open the tour map for this location
            Intent intent = Factory.getNavigationManager().getIntentForItemId(
               LocationInfoManager.getTourMap(rootId));
            intent.putExtra("TourId", tourId);
            intent.putExtra("LandmarkId", landmarkId);
            intent.putExtra("isTourLocation", true);

            // The tour position passed on is one less than the activity's TourPosition extra, so a
            // missing extra gives -2.
            int tourPosition = getActivity().getIntent().getIntExtra("TourPosition", -1) - 1;
            intent.putExtra("TourPosition", tourPosition);
            intent.putExtra("StartTour", true);
            startActivity(intent);
            return true;
         default:
            super.onOptionsItemSelected(item);
            return false;
      }
   }

   /**
    * Called by TwitterHelper after postTweet with the outcome of the post.
    */
   public void handleTweetResult(boolean success)
   {
      if (success)
      {
         Toast.makeText(getActivity(), R.string.twitter_share_success, Toast.LENGTH_SHORT).show();
      }
      else
      {
         AlertService.presentAlert(getActivity(), getString(R.string.tweet_error_title),
               getString(R.string.tweet_error_message));
      }
   }

   /**
    * Clears the web view and loads the given HTML as is, without WebViewManager processing.
    */
   public void reloadWebview(String content)
   {
      webview.clearCache(false);
      webview.clearView();
      loadWebviewContent(content, getView());
   }

   protected boolean displayInteractionBar()
   {
      return displayInteractionBar;
   }

   /**
    * When navigation has no screen for mapId the intent is null and an alert is shown instead.
    */
   protected void showGpsMap()
   {
      Intent intent = Factory.getNavigationManager().getIntentForItemId(mapId);
      if (intent != null)
      {
         intent.putExtra("LandmarkId", landmarkId);
         intent.putExtra("LandmarkName", getActivity().getIntent().getStringExtra("Name"));
         startActivity(intent);
      }
      else
      {
         AlertService.presentAlert(getActivity(), "Oops!", "Sorry! We couldn't find a map for this page. :(");
      }
   }

   /**
    * Hides the indicator only if the content update is also finished; otherwise UpdateWebviewTask
    * hides it when done.
    */
   public void onCompleteImageDownload()
   {
      imageDownloadInProgress = false;
      if (!cssUpdateInProgress)
      {
         hideProgressIndicator();
      }
   }

   /**
    * The flag set here keeps UpdateWebviewTask from hiding the indicator while images are still
    * downloading.
    */
   public void onStartImageDownload()
   {
      imageDownloadInProgress = true;
      showProgressIndicator();
   }
   
   // WebView JavaScript Interface
   public final class JavascriptInterface
   {
      /**
       * The annotation exposes the method to page scripts on API 17 and later; it opens the
       * address as audio/mpeg in a player app and only logs when none is installed.
       */
      @android.webkit.JavascriptInterface
      public void playMedia(String mediaAddress)
      {
         Intent intent = new Intent();
         intent.setAction(android.content.Intent.ACTION_VIEW);
         intent.setDataAndType(Uri.parse(mediaAddress), "audio/mpeg");
         try
         {
            startActivity(intent);
         }
         catch (ActivityNotFoundException noMusicPlayerException)
         {
            Log.e("Head-PageFragment", "Error when starting player activity");
         }
      }
   }

   /**
    * The left interaction bar button is the favorite toggle; with no item it always reads as not
    * selected.
    */
   public boolean isLeftButtonSelected()
   {
      return item != null ? item.isFavorite() : false;
   }

   public void toggleLeftButton()
   {
      // Stores the opposite of the current state under rootId, then flips the in-memory flag to
      // match.
      ItemManager.setFavorite(rootId, !isLeftButtonSelected());
      if (item != null)
         item.setFavorite(item.isFavorite() ? false : true);
   }

   public void doShowMap()
   {
      showGpsMap();
   }

   /**
    * The interaction bar's share button opens the share option dialog.
    */
   public void doShare()
   {
      Log.d(TAG, "doShare");
      handleShareIntent();
   }
   

   /**
    * Called from onResume and after the menu download; at least one menu item is needed, because
    * getHeaderItem reads the first.
    */
   @Override
   public void setupHeaderI()
   {
       List<Item> list = getMenuItems();
       if (list != null && list.size() != 0)
       {
           Log.d("Head-PageFragment-setupHeaderI():", "list=" + list.size());
           Item itemHeader = getHeaderItem();
           if (itemHeader != null)
           {
               addHeaderItem(itemHeader);
               removeHeaderItem(itemHeader);
           }
       }
       else
       {
           Log.d("Head-PageFragment-setupHeaderI():", "list=NULL or EMPTY");
       }
   }

   @Override
   public void addHeaderItem(Item itemHeader)
   {
      Log.d("Head-PageFragment-addHeaderItem():", "Entered itemHeader=" + itemHeader);

      
      // headertype picks an image header, a rotating image header, or an HTML header for any other
      // or missing value.
      String headerType = itemHeader.getItemExtraProps().get("headertype");
      Boolean isStatic = itemHeader.getItemExtraPropertyBool("isStatic", false);
      // With isStatic set true here, every header type is added to l_header_static and the scroll
      // branches only log.
      isStatic = true;
      Log.d("Head-PageFragment-addHeaderItem():", "headerType=" + headerType + " isStatic=" + isStatic);

      LinearLayout l_header_static = (LinearLayout)getView().findViewById(R.id.l_header_static);
      l_header_static.setVisibility(View.VISIBLE);
      // Clearing first means the repeated calls, one per resume and one after loading, replace the
      // header rather than stacking copies.
      l_header_static.removeAllViews();
      if (isStatic)
      {
          Log.d("Head-PageFragment-addHeaderItem():", "using STATIC header");
          l_header_static.setVisibility(View.VISIBLE);
      }
      else
      {
          Log.d("Head-PageFragment-addHeaderItem():", "using SCROLL header");
      }

      Log.d("Head-PageFragment-setupHeaderI():", "headerType=" + headerType + " isStatic=" + isStatic);
      if (headerType != null && headerType.equalsIgnoreCase("image"))
      {
          Log.d("Head-PageFragment-setupHeaderI():", "image header isStatic=" + isStatic);
          // Inflated with no parent; headerFactory fills it from the item and the view it returns
          // is what gets added.
          ImageView imageView = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.cell_image_header, null);
          ImageView imageView2 = headerFactory.setupImageHeader(imageView, itemHeader);
          if (isStatic)
          {
              Log.d("Head-PageFragment-setupHeaderI():", "adding content to STATIC l_header");
              l_header_static.addView(imageView2);
          }
          else
          {
              Log.d("Head-PageFragment-setupHeaderI():", "adding content to SCROLL l_header");
          }
      }
      else if (headerType != null && headerType.equalsIgnoreCase("rotatingimage"))
      {
          Log.d("Head-PageFragment-setupHeaderI():", "rotatingimage header");

          LinearLayout parent = (LinearLayout) getView().findViewById(R.id.linear_list_container);
          // The rotating header is built against linear_list_container but placed in the static
          // container.
          View rl_header = staticHeaderManager.setupRotatingImageHeader3(parent, getActivity(), itemHeader);
          if (isStatic)
          {
              Log.d("Head-PageFragment-setupHeaderI():", "adding content to STATIC l_header");
              l_header_static.addView(rl_header);
          }
          else
          {
              Log.d("Head-PageFragment-setupHeaderI():", "adding content to SCROLL l_header");
          }
      }
      else
      {
          Log.d("Head-PageFragment-setupHeaderI():", "html header");
          // html header
          WebView webview = (WebView) getActivity().getLayoutInflater().inflate(R.layout.cell_header, null);
          WebView webview1 = headerFactory.setupHtmlHeader(getActivity(), webview, itemHeader);
          // Full width, with the height wrapping the HTML content.
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          if (isStatic)
          {
              Log.d("Head-PageFragment-setupHeaderI():", "adding content to STATIC l_header");
              l_header_static.addView(webview1, lp);
          }
          else
          {
              Log.d("Head-PageFragment-setupHeaderI():", "adding content to SCROLL l_header");
          }

      }
   }

   @Override
   public void removeHeaderItem(Item item)
   {
   }

   /**
    * Only the first menu item can be a header; it is returned when its type is header, otherwise
    * null. The list must not be empty.
    */
   @Override
   public Item getHeaderItem()
   {
       Item first = getMenuItems().get(0);
       return first.getItemType().equalsIgnoreCase("header") ? first : null;
   }
   
   /**
    * Called by MenuManager to fetch the items for id from ItemManager; the result is also kept in
    * menuItems.
    */
   @Override
   public List<Item> populateMenuItems(int id)
   {
       menuItems = ItemManager.getMenuItems(id);
       Log.d("Head-PageFragment-populateMenuItems():", "menuItems.size()=" + menuItems.size());
       return menuItems;
   }

   @Override
   public void setupListAdapter()
   {
       Log.d("Head-PageFragment-setupListAdapter():", "menuManager.getMenuItems()=" + menuManager.getMenuItems());
   }

   @Override
   public void onFinishedLoading()
   {
       // The download may finish after onResume, which set up the header with no items yet.
       if (getView() != null)
           setupHeaderI();
   }
   
   private List<Item>getMenuItems()
   {
      return menuManager.getMenuItems();
   }
   
   /**
    * Processes HTML through WebViewManager off the main thread: onPreExecute fades the web view
    * out and marks the update, doInBackground builds the content, and onPostExecute loads it,
    * clears the mark and fades the web view back in.
    */
   private class UpdateWebviewTask extends AsyncTask<String, Void, String>
   {
      private View view;
      
      public UpdateWebviewTask(View view)
      {
         this.view = view;
      }
      
      @Override
      protected void onPreExecute()
      {
         animateAlphaFadeCompat(webview, false, WEBVIEW_ANIMATION_TIME_MILLIS);
         cssUpdateInProgress = true;
         showProgressIndicator();
      }
      
      @Override
      protected String doInBackground(String... params)
      {
         
         WebViewManager man = new WebViewManager(rootId);
         String newContent = man.getHtmlContent(PageFragment.this, params[0], true, itemType);
      
         return newContent;
      }
      
      @Override
      protected void onPostExecute(String newContent)
      {
         super.onPostExecute(newContent);
         
         loadWebviewContent(newContent, view);
         
         // An image download still running keeps the indicator up; onCompleteImageDownload hides
         // it later.
         if (!imageDownloadInProgress)
         {
            hideProgressIndicator();
         }

         cssUpdateInProgress = false;
         animateAlphaFadeCompat(webview, true, WEBVIEW_ANIMATION_TIME_MILLIS);

      }
   }
   
   /**
    * Resolves landmark, map and parent settings in doInBackground, which writes fields that the
    * main thread reads afterwards; views are touched only in onPostExecute.
    */
   private class SettingsTask extends AsyncTask<Void, Void, Void>
   {
      View rootView;
      
      public SettingsTask(View rootView)
      {
         this.rootView = rootView;
      }
      
      @Override
      protected Void doInBackground(Void... params)
      {
         
         setupLandmarkId();
         location = LocationInfoManager.getLocationForItem(landmarkId);        

         mapId = LocationInfoManager.getMapId(landmarkId);
         // A map with showlocations off adds a Map menu item; for example landmarkId 5 with mapId
         // 12 and showlocations false gives mapItemId MAP.
         if (landmarkId >= 0 && mapId > 0)
         {
            Boolean mapShowlocationsIep = SettingsManager.getBooleanSetting(mapId, "showlocations", false);
            if (!mapShowlocationsIep)
            {
               showMapItem = true;
               mapItemId = MAP;
            }
         }

         // A map id that is not a map is treated as a tour: it becomes tourId and the item id
         // becomes TOUR_MAP, replacing MAP from the step above.
         if (mapId > 0 && !LocationInfoManager.isMap(mapId))
         {
            tourId = mapId;
            showMapItem = true;
            mapItemId = TOUR_MAP;
         }

       //Find our parent's id
         int childId = rootId;
         // For locations the parent lookup starts at the landmark id, which setupLandmarkId made
         // equal to rootId unless rootId was not positive.
         if (itemType.equalsIgnoreCase("location"))
            childId = landmarkId;
         int parentId = ItemManager.getParentIdForItem(childId);
         setupInteractionBarSettings(parentId);
         setupTitleBarSettings(parentId);
         return null;
      }
      
      @Override
      protected void onPostExecute(Void result)
      {
         super.onPostExecute(result);
         // isAdded skips the view setup when the fragment was detached while the task ran.
         if (rootView != null && isAdded())
         {
            if (displayInteractionBar())
            {
               // The interaction bar has its own map button, so the menu map item is dropped.
               showMapItem = false;
               setupInteractionBar(rootView);
            }
            else
            {                  
               Log.d(TAG, "don't setup interaction bar");
               setupEmailButton(rootView);
            }
            setupPageTitle(rootView);
         }
         else
         {
            Log.d(TAG, "root view is null");
         }
         // Rebuilds the options menu so onCreateOptionsMenu sees the showMapItem and mapItemId set
         // by this task.
         if (getActivity() != null)
            getActivity().supportInvalidateOptionsMenu();

      }
   }
}
