/*
 * Shows one stop of a social tour as a list: a header holds the stop's icon, description, a
 * tappable map image, a sideways strip of photo thumbnails, and buttons for a postcard and a
 * Facebook check-in, while the list rows are the stop's events. onActivityCreated wires the header
 * and starts three AsyncTasks that load the photos, the map and the events in the background;
 * onResume starts the events task again. A check-in opens or reuses a Facebook session, asks for a
 * message, then posts it with the stop's location. If publish permissions are missing it requests
 * them first and retries the post once the session reports an updated token.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.poi.MediaItem;
import com.zenvevia.amp.lib.postcard.PostcardActivity;
import com.zenvevia.amp.lib.schedule.AbstractScheduleAdapter;
import com.zenvevia.amp.lib.schedule.Event;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.facebook.FacebookPostListener;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SocialTourStopFragment extends AmpListFragment implements AbstractScheduleAdapter.ScheduleToggleDelegate, FacebookPostListener
{	
    /**
     * Inflated in onCreateView and added to the list in onActivityCreated; every header widget is
     * found through this view.
     */
    View headerView;	
    
    /**
     * Set by the dialog's OK button and read by handleAnnounce, which may run again later after a
     * permission grant.
     */
    private String postMessage; 
    
	private Session session;
	/**
	 * Request code for the publish-permission request, so its result comes back through
	 * onActivityResult.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	/**
	 * Facebook location id from the tour's settings; when it is blank the check-in button is
	 * hidden.
	 */
	String facebookLocation; 
	/**
	 * Thumbnail side in dp; instantiateItem converts it to pixels.
	 */
	private static final int IMAGE_WIDTH = 80;
	private static final int IMAGE_MARGIN = 10;
	/**
	 * Share of the pager's width given to each page, so about three thumbnails fit side by side (1
	 * / 0.3 ≈ 3.3).
	 */
	private static final float IMAGE_PAGE_WIDTH = 0.3f;
	private static final String TAG = "SocialTourStopFragment";
    
    /**
     * Written by GetImagesTask on a background thread and read by MyPagerAdapter on the UI thread.
     */
    List<MediaItem> images; 
    MyPagerAdapter adapter; 
    /**
     * Replaced by each DownloadEventsTask run; changeMyScheduleState indexes it with the adapter's
     * row position.
     */
    private List<Event> events;
    public static final String ADS_FACEBOOK_APP_ID = "facebookAppId";
    SocialTourItem item;
    @Inject AbstractScheduleAdapter scheduleAdapter;
    @Inject private EventService eventService;
    
    ImageView mapImage;
    TextView eventsTitle;
    ViewPager pixPager; 
    ProgressBar pixProgress;
    ProgressBar mapProgress;
    

	@Inject FacebookHelper facebookHelper;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	Log.d(TAG, "onCreateView:" + rootId);
          // The header is inflated with no parent, so it is not attached to anything until
          // addHeaderView.
          View listView = super.onCreateView(inflater, container, savedInstanceState, R.layout.listview_full);
        
        headerView = inflater.inflate(R.layout.social_tour_stop, null);
        return listView; 
    }
    
    public String getAppId() 
    {
    	// Takes the app id from the CMS domain setting first and falls back to the bundled string
    	// resource.
    	String facebookId = LibraryApplication.getAppDomainSetting(ADS_FACEBOOK_APP_ID);
    	
    	if(facebookId == null)
    	{
    		Log.i(TAG, "Facebook app Id setting not found in CMS");
    		facebookId= getString(R.string.fb_app_id);
    	}
    	Log.d(TAG, "getAppId FB: " + facebookId);
    	return facebookId; 
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
   @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView lv = this.getListView();
        setupBackground(lv);
        // The header goes on before setListAdapter, which only runs when DownloadEventsTask
        // finishes.
        lv.addHeaderView(headerView);
        // A transparent cache hint keeps the background visible while the list scrolls.
        lv.setCacheColorHint(Color.TRANSPARENT);    
        
        // With no TourId argument this is 0, which also disables the postcard click.
        int tourId = this.getArguments().getInt("TourId", 0);
    	facebookLocation = SettingsManager.getStringSetting(tourId, "facebookLocationId", "");
        
        mapImage = (ImageView) headerView.findViewById(R.id.map_image);
        mapProgress = (ProgressBar) headerView.findViewById(R.id.map_progress);
        eventsTitle = (TextView) headerView.findViewById(R.id.events_title);
        TextView desc = (TextView) headerView.findViewById(R.id.description);

        desc.setText(this.getArguments().getString("Description"));
        
        // Needed at once by setupIcon for the icon's file name and URL.
        item = SocialTourManager.getTourStop(rootId);

        setupIcon();
        
        pixPager = (ViewPager) headerView.findViewById(R.id.pager);
        pixProgress = (ProgressBar) headerView.findViewById(R.id.pix_progress); 
        
        // All three tasks write fields of this fragment and touch getView() in onPostExecute; a
        // task that finishes after the view is gone does nothing there.
        GetImagesTask getImages = new GetImagesTask();
        getImages.execute();
        
        SetupMapTask setupMap = new SetupMapTask();
        setupMap.execute();
        
        DownloadEventsTask setupList = new DownloadEventsTask();
        setupList.execute();
        // Both buttons are found through getView(), which exists only after onCreateView has
        // returned.
        setupTakePixButton();
        setupCheckinButton();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
        // Runs on every resume so schedule changes show; on first start this runs alongside the
        // task from onActivityCreated, and whichever finishes last sets the adapter.
        DownloadEventsTask setupList = new DownloadEventsTask();
        setupList.execute();
    	
    	TextView desc = (TextView) headerView.findViewById(R.id.description);
    	
	  	// The text color is only overridden when menu settings exist and hold a value other than
	  	// -124; otherwise the layout's color stays.
	  	if(SocialTourMenuFragment.menuSettings != null && SocialTourMenuFragment.menuSettings.getChildrenTextColor() != -124)
	  	{
	  		int color = SocialTourMenuFragment.menuSettings.getChildrenTextColor(); 
			desc.setTextColor(color);
	  	}
	    	
        desc.setText(this.getArguments().getString("Description"));
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
   
    
    private void setupCheckinButton() 
    {
    	Button b = (Button) this.getView().findViewById(R.id.check_in_button);
    	// A blank or whitespace-only location id hides the button; the listener below is still
    	// attached.
    	if(facebookLocation.trim().length() == 0)
    	{
    		b.setVisibility(View.GONE);
    	}
    	
    	b.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v) 
			{
            	// Reuses the process-wide active session, or builds one with the id from getAppId
            	// and makes it active.
            	session = Session.getActiveSession(); 
				
				if(session == null)
				{
					session = new Session.Builder(getActivity()).setApplicationId(getAppId()).build();
					Session.setActiveSession(session);

				}
				
                // Opens with read permissions only; publish permissions are asked for later in
                // handleAnnounce.
                if (!session.isOpened()) {
                    Session.OpenRequest op = new Session.OpenRequest(getActivity()).setCallback(callback).setPermissions(Arrays.asList("email", "user_birthday"));
                    session.openForRead(op);
                }
					
				// The session cannot be null here, so the dialog appears at once, even while the
				// open request is still running; handleAnnounce posts only if the session is open
				// by the time OK is pressed.
				if(session != null)
					showCheckinDialog();
					
					
			}
    	});
    }

    

    
    private void handleCheckIn(String message, String locId) 
    {
    	// Posts only when the shared factory sees an active session; the response is delivered to
    	// finishedFacebookRequest.
    	if(Factory.fbSessionActive())
    	{
    		facebookHelper.postWithLocation(getActivity(), message, this, locId);
    	}
    }
    
    private void showCheckinDialog() 
    {
        final EditText input = new EditText(getActivity());
        // Prefilled with the stop's "sharecontent" setting, or empty.
        input.setText(SettingsManager.getStringSetting(rootId, "sharecontent", ""));
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(R.string.checkin_title);
    	builder.setMessage(R.string.checkin_message);
    	builder.setView(input);
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    	{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Stored in a field rather than passed on, because a retry after a permission
				// grant reads it again.
				postMessage = input.getText().toString();
				handleAnnounce(); 
		        dialog.dismiss();
			}
    	});
    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    	{
			public void onClick(DialogInterface dialog, int which) 
			{
				Log.d(TAG, "cancel checkin");
				dialog.cancel();
			}
    	});
    	builder.show();
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the login or permission result to the active session so it finishes its flow
        // and fires the status callback.
        session = Session.getActiveSession(); 
        if (session != null)
                session.onActivityResult(getActivity(), requestCode, resultCode, data);

    }
    
    private boolean pendingAnnounce = false; 
    private void handleAnnounce() 
    {
        // Cleared first so the retry from tokenUpdated happens at most once per pending request.
        pendingAnnounce = false;
        if ( session != null && session.isOpened()) 
        {
            List <String> permissions = session.getPermissions();
            List <String> newPermissions = Arrays.asList(getResources().getStringArray(R.array.facebook_permissions));
            // For example, a session holding only email and user_birthday lacks any publish
            // permission in the required array, so the post waits for the request and is retried
            // when the token updates.
            if ( !permissions.containsAll(newPermissions)) 
            {
                pendingAnnounce = true;
                session.addCallback(callback);
                requestPublishPermissions(this.getActivity(), session, newPermissions, REAUTH_ACTIVITY_CODE);
                return;
            }
        	Log.d(TAG, "about to handle checkin");
            handleCheckIn(postMessage, facebookLocation);
        }
    }
    
    /**
     * Builds the request on this fragment so its result arrives in onActivityResult, always using
     * REAUTH_ACTIVITY_CODE and SSO with fallback.
     */
    void requestPublishPermissions(Activity act, Session session, List <String> permissions, int requestCode) 
    {
        if (session != null) 
        {
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, permissions);
            newPermissionsRequest.setRequestCode(REAUTH_ACTIVITY_CODE);
            newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            newPermissionsRequest.setCallback(callback);
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }
    
    /**
     * Only OPENED_TOKEN_UPDATED acts, the state an open session reports after new permissions are
     * added.
     */
    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {

        if (session != null && session.isOpened()) 
        {
                if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) 
                {
                	Log.d(TAG, "token updated"); 
                	tokenUpdated();
                } 
        }
    }
    
    private void tokenUpdated() 
    {
        if (pendingAnnounce) 
        {
        	handleAnnounce();
        }
    }
    /**
     * One shared callback serves the open request, addCallback and the permission request, so
     * every state change is routed to onSessionStateChange.
     */
    protected Session.StatusCallback callback = new Session.StatusCallback() 
    {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    private void setupTakePixButton() 
    {
    	Button b = (Button) this.getView().findViewById(R.id.take_pix_button);
    	
    	final int tourId = this.getArguments().getInt("TourId", 0);
    	
    	// Postcard frame URL from the tour's "mediaurl" setting; blank hides the button.
    	final String postcardPath = SettingsManager.getStringSetting(tourId, "mediaurl", ""); 
    	   	
    	if(postcardPath.trim().length() == 0)
    		b.setVisibility(View.GONE);
    	else
    	{
    		b.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				
    				// Needs a real tour id and a non-blank frame URL before the postcard screen
    				// opens.
    				if(tourId > 0)
    				{
    					if(postcardPath != null && postcardPath.trim().length() > 0)
    					{
    						Intent intent = new Intent(getActivity(), PostcardActivity.class);
        					// The postcard screen is told to allow Facebook sharing but not email,
        					// and to use the configured frame.
        					intent.putExtra("allowFacebook", true);
        					intent.putExtra("allowEmail", false);
        					intent.putExtra("frameurl", postcardPath);
        					intent.putExtra("Name", "Postcard");
        					startActivity(intent);
    					}
    				}
    				
    			}
    		});
    	}
    	
    	
    }

    private void setupIcon() 
    {
    	ImageView iv = (ImageView) headerView.findViewById(R.id.image);
    	// Layout params hold a pixel value (or a negative constant such as MATCH_PARENT), which is
    	// passed as the size to ImageFinder.
    	int dpWidth = iv.getLayoutParams().width;
    	iv.setImageDrawable(ImageFinder.getDrawable(item.getImageFileName(), item.getImageUrl(), dpWidth));
	}
    
    /**
     * Post results are ignored.
     */
    public void finishedFacebookRequest(String result) {
    	
    }

	@Override
	public void changeMyScheduleState(int position, boolean remove) 
	{
        // Position indexes the same list that was handed to scheduleAdapter.init.
        final Event event = events.get(position);                  
        // The state is read before the service call and flipped locally afterwards, so the adapter
        // shows the change without a reload.
        boolean beforeState = event.getMySchedule();             
        eventService.changeMyScheduleState(event);
         event.setMySchedule(!beforeState);
         scheduleAdapter.notifyDataSetChanged();
	}
    
	private class SetupMapTask extends AsyncTask<Void, Void, Drawable>
    {    	
		int tourId; 
		String mapPinPath; 
    	@Override
    	protected Drawable doInBackground(Void... params) 
    	{
    		Drawable d = null;
    		// Map URL comes from the stop's "MediaUrl" setting, a different key and scope from the
    		// tour's "mediaurl" used for postcards.
    		String mapUrl = SettingsManager.getStringSetting(rootId, "MediaUrl", "");
    		// Kept in fields so the map click listener in onPostExecute can pass them on.
    		tourId = SocialTourStopFragment.this.getArguments().getInt("TourId", 0);
    		mapPinPath = getMapPinPath(tourId);
    		
    		if(mapUrl != null && mapUrl.trim().length() > 0)
    		{
        		String mapImageFileName = null;  
        		int index = mapUrl.lastIndexOf("/");
                if (index >= 0)
                	mapImageFileName = mapUrl.substring(index);
            	if(mapImageFileName != null && mapImageFileName.trim().length() > 0)
            	{
            		// Requests the map at full screen width.
            		int size = LibraryApplication.getScreenWidth(); 
            		d = ImageFinder.getDrawable(mapImageFileName, mapUrl, size);
            	}
    		}
        	
			return d;
    	}
    	
    	@Override 
    	protected void onPostExecute(Drawable d)
    	{
    		super.onPostExecute(d); 
        	// The fragment's view may be gone by the time the task finishes.
        	if (getView() == null)
        		return;
        	LinearLayout mapLayout = (LinearLayout) getView().findViewById(R.id.map_layout);

    		if(d != null)
    		{
           		mapImage.setImageDrawable(d);
           		TextView mapTitle = (TextView) getView().findViewById(R.id.map_title);
           		mapTitle.setVisibility(View.VISIBLE);
           		mapImage.setVisibility(View.VISIBLE);
           		mapImage.setOnClickListener(new View.OnClickListener()
           		{
					public void onClick(View v) 
					{
						// Resolves the tour's map item and opens it with the tour id, the pin path
						// and this stop's id.
						int mapItemId = LocationInfoManager.getTourMap(tourId);
						Intent intent = Factory.getNavigationManager().getIntentForItemId(mapItemId);
						if(intent != null)
						{
							intent.putExtra("TourId", tourId );
							intent.putExtra("SocialTour", true );
							intent.putExtra("MapPinPath", mapPinPath );
							intent.putExtra("SocialTourItemId", rootId);
							startActivity(intent);
						}
						
					}
           		});

           		mapLayout.setVisibility(View.VISIBLE);
    		}
    		else
    			mapLayout.setVisibility(View.GONE);

    		// The spinner is hidden whether or not a map loaded.
    		mapProgress.setVisibility(View.GONE);  //turn off the progress 

    	}
    }
	
	private class GetImagesTask extends AsyncTask<Void, Void, MyPagerAdapter>
    {    	
    	@Override
    	protected MyPagerAdapter doInBackground(Void... params) 
    	{
    		 // Both fields are shared with the UI thread; the adapter reads images for its count
    		 // and pages.
    		 images = SocialTourManager.getImagesAtLocation(rootId);
    		 adapter = new MyPagerAdapter();
			return adapter; 
    	}
    	
    	@Override 
    	protected void onPostExecute(MyPagerAdapter adapter)
    	{
    		super.onPostExecute(adapter); 
        	if (getView() == null)
        		return;
        	LinearLayout pixLayout = (LinearLayout) getView().findViewById(R.id.pix_layout);

    		// An empty photo list hides the whole photo section.
    		if(adapter != null && images.size() > 0)
    		{
           		TextView pixTitle = (TextView) getView().findViewById(R.id.pix_title);
           		pixTitle.setVisibility(View.VISIBLE);
        		pixPager.setPageMargin(IMAGE_MARGIN);
        		pixPager.setAdapter(adapter);
        		pixPager.setVisibility(View.VISIBLE);
        		pixLayout.setVisibility(View.VISIBLE);
    		}
    		else
    			pixLayout.setVisibility(View.GONE);

    		pixProgress.setVisibility(View.GONE);  //turn off the progress 

    	}
    }
	
	private class MyPagerAdapter extends PagerAdapter
    {
		@Override
		public float getPageWidth(int position) {
			// The base value is discarded; every page gets the fixed fraction.
			super.getPageWidth(position);
			
			return IMAGE_PAGE_WIDTH;
		}
		
        @Override
        public int getCount() 
        {
        	// The page count follows the images field.
        	return images.size(); 
        }
        
        @Override
        public Object instantiateItem(View collection, int position) 
        {
        	Button iv = new Button(getActivity());
        	DisplayMetrics metrics = getResources().getDisplayMetrics();
        	// Converts dp to pixels and rounds, e.g. density 2.0 gives 80 * 2 + 0.5 = 160.5, so
        	// 160 px.
        	int w = (int) (IMAGE_WIDTH * metrics.density + 0.5f);
        	ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
        	lp.width = w;
        	lp.height = w; 
        	//defined in dp, converted to pixels 
        	
        	final MediaItem row = images.get(position);
        	
        	String mediaUrl = row.getMediaUrl();
            // The file name runs from the last slash, slash included, matching how the map file
            // name is built.
            String imageFileName = mediaUrl.substring(mediaUrl.lastIndexOf("/")); 
            
            Drawable d = ImageFinder.getDrawable(imageFileName, mediaUrl, w);
            
            DrawableWrapper.setBackgroundDrawable(iv, d);
            
            ((ViewPager) collection).addView(iv,0);
            
            iv.setOnClickListener(new View.OnClickListener()
            {
				public void onClick(View v) {
					
					// Opens the item whose id matches the media item, through the navigation
					// manager.
					Item item = ItemManager.getItemForId(row.getId()); 
					Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
				}
            }); 
            return iv;
        }
        
        @Override
        public void destroyItem(View collection, int position, Object view) {
                ((ViewPager) collection).removeView((View) view);
        }
        
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the button itself as the page key, so identity
                // comparison is enough.
                return arg0==((View) arg1);
        }   
                
        @Override
        public Parcelable saveState() {
                // No pager state is saved across configuration changes.
                return null;
        }
    }
	  
    private class DownloadEventsTask extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			
			// Window length handed to the event service, starting from the current time.
			int days = 1;
			
	        events = eventService.getEventsAtLocation(rootId, Calendar.getInstance(), days);
	        if(events.size() > 5)
	        {
				// subList is a view backed by the service's list, capped at five rows.
				events = events.subList(0, 5); //only the top five are displayed
	        }
	        // The manager's result replaces the list that the adapter and changeMyScheduleState
	        // use.
	        events = SocialTourManager.eventsUpdated(events);
	        
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			if (getView() == null)
				return;
			
			// The title is only ever made visible here, never hidden again when a later run finds
			// no events.
			if(events.size() > 0)
			{
				TextView events = (TextView) getView().findViewById(R.id.events_title);
				events.setVisibility(View.VISIBLE);
			}
			
			
			// A boolean resource chooses the init overload that adds the item-bar drawable to each
			// row.
			if(getResources().getBoolean(R.bool.social_tour_item_bar))
			{
				scheduleAdapter.init(getRootItem(), events, getActivity(), SocialTourStopFragment.this, getResources().getDrawable(R.drawable.socialtouritembar));
			}
			else	 
				scheduleAdapter.init(getRootItem(), events, getActivity(), SocialTourStopFragment.this);
			setListAdapter(scheduleAdapter);
		}	
		
	}
	
	private String getMapPinPath(int tourId)
	{
		DatabaseService db = DatabaseManager.getMainDatabase();
		
		String mapPinPath; 
		
		try
		{
			// Unlocking in finally releases the database lock even if the query throws.
			db.lock(); 
			mapPinPath = db.getItemExtraProperty(tourId, "MapPinPath", "");
		}
		finally
		{
			db.unlock();
		}
		
		if(mapPinPath.equals(""))
		{
			mapPinPath = "";
		}
		return mapPinPath;
	}
}
