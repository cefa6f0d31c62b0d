/*
 * Runs the Friend Finder screen, where the user starts or ends a location-sharing session that
 * gives them a PIN, follows friends by entering their PINs, and removes friends. onActivityCreated
 * checks the connection mode, decides whether a session is active from whether FriendFinderService
 * is running, restores the stored PIN, builds the session URL and then wires the buttons. Each
 * network or database step runs in an AsyncTask that changes the shared sessionActive, mySessionId
 * and friends fields in the background. Its onPostExecute then refreshes the views or the list
 * adapter on the UI thread.
 */
package com.zenvevia.amp.lib.ff;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * The ServiceConnection and image-download callbacks are empty, so of the interface methods only
 * reloadWebview does any work.
 */
public class FriendFinderFragment extends AmpListFragment implements ServiceConnection, AbstractWebviewManager.WebviewManagerDelegate {

	private static final String TAG = "FriendFinderFragment";
	
	AsyncTask<Void, Void, Void> task;
	/**
	 * The placeholder takes the app domain id, so domain 42 gives
	 * "friendfinder.svc/app/42/session/". This is appended to the data service URL, and the
	 * session tasks then add "start?name=..." or "<pin>/end".
	 */
	public static final String FRIEND_FINDER_SERVICE = "friendfinder.svc/app/%1$s/session/";
	
	private ConnectionModeService connectionSvc;
	
	@Inject
	private HostProvider hostProvider;

	@Inject
	private AmpLocationManager mLocationManager;
	
	@Inject
	private FriendFinderManager ffManager;
	
    private WebView instructions;
	
	/**
	 * Both static fields are overwritten from the hosting activity's intent each time
	 * onActivityCreated runs. The value is -1 or null when the extra is absent.
	 */
	public static int savedId = -1;
    public static String savedContent;
    
	/**
	 * Decides whether the PIN button ends the session or starts a new one. It is true when
	 * FriendFinderService was found running, or after a successful start.
	 */
	private boolean sessionActive;
	/**
	 * Zero means "no PIN", and configureMyPinUI picks its layout on exactly that value.
	 */
	private int mySessionId;
	
	/**
	 * Stays null until SetupFriendsTask finishes. The adapter holds the same list object, so an
	 * add only shows after notifyDataSetChanged. Both delete tasks replace the object and
	 * therefore need a new adapter.
	 */
	List<Friend> friends;	
	private MenuAdapter adapter;
	
	/**
	 * Set only when the operation is allowed. Both session calls append their method path to it.
	 */
	String serviceName;
	
	public FriendFinderFragment() {
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:" + rootId);

		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.friendfinder);

		// The background is applied only when the inflated layout contains this container.
		View layout = view.findViewById(R.id.friend_finder_layout);
		if (layout != null) {
			setupBackground(layout);
		}   
		return view;
    }
	
	 @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		 super.onActivityCreated(savedInstanceState);
		 savedId = getActivity().getIntent().getIntExtra("Id",-1);
	     savedContent = getActivity().getIntent().getStringExtra("Content");
		 connectionSvc = Factory.getConnectionMode();
		 // When this returns false nothing below runs: no listeners, no friend list and no service
		 // URL.
		 boolean allow = connectionSvc.isOperationAllowedAndShowAlert(this.getActivity(),"Friend Finder");
		 if(allow){
			// Session state comes from the running service, not from the stored PIN, so a PIN left
			// in preferences after the service stopped is ignored.
			sessionActive = checkForActiveService();
			// Throws NumberFormatException if the domain id is not numeric.
			int appDomain = Integer.parseInt(AppDomain.getAppDomainID());
			serviceName = hostProvider.getDataServiceUrl() + String.format(FRIEND_FINDER_SERVICE, appDomain);
		
			if (sessionActive) {
				Log.d(TAG, "have an active session");
				SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.prefs_file_name), Context.MODE_PRIVATE);
		    	// The PIN was written by startFriendFinderSession. If it was never stored, the
		    	// default 0 makes the UI show the "no PIN" layout.
		    	mySessionId = settings.getInt("FriendFinderPin", 0);
			} else {
				Log.d(TAG, "no active session");
				mySessionId = 0;
			}
			
			// Must run after mySessionId is decided, because the layout is chosen from it.
			configureMyPinUI();
			View yourPinLayout = this.getView().findViewById(R.id.your_pin_layout);
			// The PIN area is hidden only when there is no session and GPS is off. A running
			// session stays visible even without GPS.
			if (!sessionActive && !mLocationManager.gpsEnabled()) {
				yourPinLayout.setVisibility(View.INVISIBLE);
				AlertService.presentAlert(this.getActivity(), getResources().getText(R.string.location_unavailable), getResources().getText(R.string.friend_finder_location_unavailable));
			} else {
				yourPinLayout.setVisibility(View.VISIBLE);
			}
			// Loads the friends off the UI thread. The list adapter is attached only when this
			// task completes.
			SetupFriendsTask task = new SetupFriendsTask();
			task.execute();
			
			setupInstructions();
			setupPinButton();
			setupFollowButton();
			setupRemoveFriendsButton();
		 }
	 }

	/**
	 * Determines whether the friend finder service is already running.
	 */
	private boolean checkForActiveService() {
		boolean serviceRunning = false;
	    ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	    // The loop does not stop at the first match. It only needs one service whose class name
	    // equals FriendFinderService's.
	    for (ActivityManager.RunningServiceInfo rsi : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (rsi.service.getClassName().equals(FriendFinderService.class.getName())) {
	        	serviceRunning = true;
	        }
	    }
	    return serviceRunning;
	}
	
	 private void setupInstructions() {
		  instructions = (WebView) getView().findViewById(R.id.webview);
	      // A fully transparent colour lets the fragment background show through the instructions.
	      instructions.setBackgroundColor(0x00000000);
	      
	      //load the instructions html from the content argument, if there is any
	   	   String content = getArguments().getString("Content");
	   	   if (content != null) {
			   WebViewManager webViewManager = new WebViewManager(getArguments().getInt("Id", 0));
			   String html = webViewManager.getHtmlContent(this, content, true, "friendfinder");
		   	   // The base URL lets relative image paths in the HTML resolve to the app's drawable
		   	   // resources.
		   	   instructions.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF8", null);
		   }
		   
		   //handle pbn and internal links in the html by navigating to the linked item
		   instructions.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.d(TAG,"URL is "+url);
					
					
					boolean returnValue = false;
				    if(url.startsWith("pbn")){

				    	// For example, "pbn:/123" becomes "123", which parses to item 123. A
				    	// non-numeric remainder throws NumberFormatException.
				    	String rowID = url.replaceFirst("pbn:/","");
				    	Intent newIntent = Factory.getNavigationManager().getIntentForItemId(Integer.parseInt(rowID));
				    	startActivity(newIntent);
						
				    	returnValue = true;
				    }

				    else if(url.startsWith("internal")){

				    			String rowId = url.replaceFirst("internal://","");
				    			if (rowId.endsWith("/")) {
				    				rowId = rowId.substring(0, rowId.length() - 1);
				    			}
				    			int itmId = ItemManager.getItemIdForItemSubItem(Integer.parseInt(rowId));
								Item menuItem = ItemManager.getItemForId(itmId);
								Factory.getNavigationManager().handleItemClickAndLoadActivity(FriendFinderFragment.this.getActivity(),0,menuItem);
	
								returnValue = true;
				    										
					}

				    // Returning false for any other scheme lets the WebView load the URL itself.
				    return returnValue;
				}
			});
	 }
	 
	 private void setupPinButton() {
		Button pinButton = (Button) this.getView().findViewById(R.id.pin_button);
		pinButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				//either stop or start the session
				if (sessionActive) {
					//stop the session
					ChangeStatusTask task = new ChangeStatusTask();
					task.execute(false);
				} else {
					//check to make sure they have a name
					EditText yourNameField = (EditText)getView().findViewById(R.id.your_name_field);
					// For example, "  Ann Lee " is trimmed to "Ann Lee" and then becomes "AnnLee".
					// A blank entry ends as "" and gets the toast without starting a task.
					String name = yourNameField.getText().toString().trim();
					//get rid of all white space on name
					name = name.replace(" ", "");
					if (yourNameField.getText() == null || name.compareTo("") == 0) {
						Toast.makeText(getActivity(), R.string.ff_name_required_message, Toast.LENGTH_SHORT).show();
						return;
					}

					//start the session
					ChangeStatusTask task = new ChangeStatusTask(name);
					// The cleaned name travels in the task's constructor, and true selects the
					// start branch.
					task.execute(true);
				}
			}
		});
	}

	private void setupFollowButton() {
		Button followButton = (Button) this.getView().findViewById(R.id.follow_button);
		followButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				//look up a friend and add
				EditText friendsPinField = (EditText) getView().findViewById(R.id.friends_pin_field);
				if (friendsPinField.getText() != null) {
					try {
	    				// Empty or non-numeric text, such as "12a", throws here and shows the
	    				// enter-PIN toast. No task is started.
	    				int pin = Integer.parseInt(friendsPinField.getText().toString());
	    				//lookup friend
						FollowFriendTask task = new FollowFriendTask();
						task.execute(pin);
					} catch (NumberFormatException e) {					
	    				Toast.makeText(getActivity(), R.string.ff_enter_pin_message, Toast.LENGTH_SHORT).show();
					}				
				} else {
    				Toast.makeText(getActivity(), R.string.ff_valid_pin_required_message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void setupRemoveFriendsButton() {
		Button removeFriendsButton = (Button) this.getView().findViewById(R.id.remove_friends_button);
		removeFriendsButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // confirm before removing all friends
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.ff_remove_all_friends_button_label);
				builder.setMessage(R.string.ff_remove_all_confirm_message);
				// All friends are deleted only after the user confirms. "No" just closes the
				// dialog.
				builder.setPositiveButton(R.string.ff_confirm_button_label, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DeleteAllFriendsTask task = new DeleteAllFriendsTask();
						task.execute();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}
		
	private void configureMyPinUI() {
		TextView yourPinOrNameLabel = (TextView) this.getView().findViewById(R.id.your_name);
		EditText yourNameField = (EditText) this.getView().findViewById(R.id.your_name_field);
		TextView yourPin = (TextView) this.getView().findViewById(R.id.your_pin);
		Button pinButton = (Button) this.getView().findViewById(R.id.pin_button);
		// The "no PIN" layout also shows the stop-notification toast, and this method is called
		// again after every follow and every session change.
		if (mySessionId == 0) {
			Log.d(TAG,"setting up ui for no pin");
			yourPinOrNameLabel.setText(R.string.ff_your_name_label);
			yourNameField.setVisibility(View.VISIBLE);
			yourPin.setVisibility(View.GONE);
			pinButton.setText(R.string.ff_get_my_pin_button_label);
			Toast.makeText(getActivity(), getString(R.string.ff_notification_stop_message), Toast.LENGTH_SHORT).show();

		} else {
			Log.d(TAG,"setting up ui for have pin");
			yourPinOrNameLabel.setText(R.string.ff_your_pin_is_label);
			// Clears the typed name so it is not shown again once the session is released.
			yourNameField.setText("");
			yourNameField.setVisibility(View.GONE);
			yourPin.setVisibility(View.VISIBLE);
			// This branch hides the progress bar itself. In the other branch
			// ChangeStatusTask.onPostExecute hides it.
			this.getView().findViewById(R.id.get_pin_progress).setVisibility(View.GONE);
			pinButton.setText(R.string.ff_release_pin_button_label);
			yourPin.setText(Integer.toString(mySessionId));
		}
	}
	
	/**
	 * Shows one row per friend, with a delete image. Every row is disabled, so tapping a row does
	 * nothing and only the delete image reacts.
	 */
	private class MenuAdapter extends BaseAdapter {
        
		private LayoutInflater mInflater;
        private List<Friend> friends;

        public MenuAdapter(Context context, List<Friend> friends) {
            mInflater = LayoutInflater.from(context);
            this.friends = friends;
        }

        public int getCount() {
            return friends.size();
        }

        /**
         * Returns the position itself, not the Friend at that position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        public boolean areAllItemsEnabled()
        {
          return false;
        }
        
        public boolean isEnabled(int position)
        {
          return false;
        }

		/**
		 * Cached in the row's tag so a recycled row skips the findViewById lookups.
		 */
		class FriendViewHolder {
            TextView name;
            ImageView deleteButton;
        }
        
        public View getView(int index, View convertView, ViewGroup parent) {
			final Friend friend = friends.get(index);
			Log.d(TAG,"is friend null?" + (friend == null));
			FriendViewHolder friendHolder;
			// A fresh row is inflated only when no recycled view is offered.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_friend, null);
				DrawableWrapper.setBackgroundDrawable(convertView,null);
								
				friendHolder = new FriendViewHolder();
				friendHolder.name = (TextView)convertView.findViewById(R.id.friend_name);
				friendHolder.deleteButton = (ImageView)convertView.findViewById(R.id.delete_btn_view);
				
				convertView.setTag(friendHolder);
            } else {
            	friendHolder = (FriendViewHolder)convertView.getTag();
            }
			
            friendHolder.name.setText(friend.getName());
            // The listener is attached again on every bind because recycled rows must capture the
            // friend now shown in them, not the one they showed before.
            friendHolder.deleteButton.setFocusable(true);
            friendHolder.deleteButton.setClickable(true);
            friendHolder.deleteButton.setOnClickListener(new Button.OnClickListener() {						
				@Override
				public void onClick(View view) {
					Log.d(TAG, "pressed delete button");
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.ff_remove_friend_dialog_title);
					// The confirm message is a format string whose placeholder takes the friend's
					// name.
					builder.setMessage(String.format(getString(R.string.ff_remove_friend_confirm_message),friend.getName()));
					builder.setNegativeButton(R.string.ff_cancel_button_label, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton(R.string.ff_confirm_button_label, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DeleteFriendTask task = new DeleteFriendTask();
							// The friend's PIN identifies which Friends rows to delete.
							task.execute(friend.getPin());
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
			return convertView;
        }
	}
	
	/**
	 * Starts or ends the session on a background thread. The views are looked up when the task is
	 * constructed, which happens in the PIN button's click handler, and onPostExecute redraws the
	 * PIN area from the new mySessionId.
	 */
	private class ChangeStatusTask extends AsyncTask<Boolean, String, Void> {

		ProgressBar progress = (ProgressBar) getActivity().findViewById(R.id.get_pin_progress);
		TextView yourNameText = (TextView) getActivity().findViewById(R.id.your_name_field);
		TextView yourPinText = (TextView) getActivity().findViewById(R.id.your_pin);
		Button pinButton = (Button) getActivity().findViewById(R.id.pin_button);
		String name;
		
	    /**
	     * Calling this() keeps the field lookups in one place, and the name is only needed for a
	     * start.
	     */
	    public ChangeStatusTask(String name) {
	    	this();
	    	this.name = name;
	    }

	    public ChangeStatusTask() {
	    }

	    protected void onPreExecute() {
	    	super.onPreExecute();

	    	Log.d(TAG,"preExecute.");

	    	// Disabling the button keeps a second status change from starting while this one runs.
	    	pinButton.setEnabled(false);
	    	yourNameText.setVisibility(View.INVISIBLE);
	    	progress.setVisibility(View.VISIBLE);
	    }
	    
	    protected void onProgressUpdate(String... values) {
	    	super.onProgressUpdate(values);
	    	// Only the first value is used. It carries the server's error message from a failed
	    	// start.
	    	Toast.makeText(getActivity(), values[0], Toast.LENGTH_SHORT).show();
	    }

	    protected void onPostExecute(Void result) {
			// Call parent's method to update UI
			super.onPostExecute(result);

			Log.d(TAG,"postExecute.");

	    	progress.setVisibility(View.GONE);
	    	pinButton.setEnabled(true);
	    	
	    	// Redraws from the mySessionId that the background step set, or cleared.
	    	configureMyPinUI();
	    }

		@Override
		protected Void doInBackground(Boolean... isStart) {
			// true starts a session and false ends it, which matches the value the PIN button
			// passes.
			if (isStart[0]) {
				//we asked for a new session, call FF server
				startFriendFinderSession();
				Log.i(TAG, "Finding friends");
				// The ids are fetched only so their count can be logged.
				List<Integer> ids = ffManager.getFriendIds();
				Log.i(TAG, "# Friends " + ids.size());
				
			} else {
				//we want to remove this session, call FF server
				endFriendFinderSession();
			}
			
			return null;
		}
	

		private boolean startFriendFinderSession() {

			// The name reaches the query string encoded, minus spaces removed by the pin button
			// handler.
			String methodName = "start?name=" + Uri.encode(name);
			// With the 42 example this calls
			// ".../friendfinder.svc/app/42/session/start?name=AnnLee".
			FriendSessionTO returnVal = handleSessionChange(serviceName + methodName);

			boolean returnValue = false;
			if (returnVal != null) {
				// A null result, meaning no answer, leaves the session unchanged and shows no
				// message. A non-true success shows the server's error.
				if (returnVal.getSuccess() != true) {
					publishProgress(returnVal.getErrorMessage());
				} else {
					AnalyticsManager.createPin();
					mySessionId = returnVal.getData();

					SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.prefs_file_name), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// The PIN is stored so that, while the service keeps running, the next opening
					// of this screen can show it.
					editor.putInt("FriendFinderPin", mySessionId);
					editor.commit();
					
					Intent friendFinderIntent = new Intent(getActivity(), FriendFinderService.class);
					friendFinderIntent.putExtra("sessionId", mySessionId);
					// The service receives the new PIN in the "sessionId" extra.
					getActivity().startService(friendFinderIntent);
					returnValue = true;
					sessionActive = true;
				}				
			}
			return returnValue;
		}

		private boolean endFriendFinderSession() {
			// With PIN 1234 the path becomes "1234/end".
			String methodName = mySessionId + "/";
			methodName += "end";

			// The response is ignored. The local session, the stored state and the service are
			// cleared whether or not the server answered.
			handleSessionChange(serviceName + methodName);

			mySessionId = 0;
			Log.d(TAG,"stopping service");			
		    Intent friendFinderIntent = new Intent(getActivity(), FriendFinderService.class);
		    getActivity().stopService(friendFinderIntent);
			sessionActive = false;
			return true;
		}
		
		/**
		 * Returns null when the connection mode is not CONNECTED_MODE, when there is no connection, or when
		 * opening the reader times out; callers must treat null as "no answer", not as a failed
		 * session.
		 */
		private FriendSessionTO handleSessionChange(String method) {
			FriendSessionTO returnVal = null;
			// only call the server when online
			boolean isConnectionOK = Factory.getConnectionMode().getCurrentMode() == ConnectionModeService.CONNECTED_MODE;
			if(isConnectionOK) {					
				HttpAmpService pageService = new HttpAmpService(method);
				if (pageService.getConnection() != null) {							
					JsonReader reader;
					try {
						reader = pageService.getReader();
					} catch (ConnectTimeoutException e) {
						e.printStackTrace();
						return null;
					}					
					GsonBuilder builder = new GsonBuilder();
					// Java field names are matched against JSON keys with their first letter
					// upper-cased.
					builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
					Gson parser = builder.create();
					returnVal = parser.fromJson(reader,FriendSessionTO.class);
				}
			}
			return returnVal;
		}

	}

	/**
	 * Adds a friend by PIN. The instance initializers look up the views when the task is
	 * constructed on the UI thread.
	 */
	private class FollowFriendTask extends AsyncTask<Integer, Void, Boolean> {

		ProgressBar progress;
		{
			progress = (ProgressBar) getActivity().findViewById(R.id.follow_friend_progress);
		}
		TextView friendPinText;
		{
			friendPinText = (TextView) getActivity().findViewById(R.id.friends_pin_field);
		}
		Button followButton;
		{
			followButton = (Button) getActivity().findViewById(R.id.follow_button);
		}
		boolean alreadyFollowing;
		Friend addedFriend;
		
		public FollowFriendTask() {
	    }

	    protected void onPreExecute() {
	    	super.onPreExecute();

	    	Log.d(TAG,"preExecute.");

	    	// The field is hidden and the button disabled so the PIN cannot change or be
	    	// resubmitted mid-lookup.
	    	followButton.setEnabled(false);
	    	friendPinText.setVisibility(View.INVISIBLE);
	    	progress.setVisibility(View.VISIBLE);
	    }

	    protected void onPostExecute(Boolean success) {
			// Call parent's method to update UI
			super.onPostExecute(success);
			
			//reload menu adapter
			if (success) {
				Log.d(TAG,"success!");
				// Appends to the list the adapter already holds, so notifying the adapter is
				// enough and no new adapter is set.
				friends.add(addedFriend);
				MenuAdapter adapter = (MenuAdapter)getListView().getAdapter();
				adapter.notifyDataSetChanged();
			} else if (alreadyFollowing) {
				Log.d(TAG,"already following");
				Toast.makeText(getActivity(), R.string.ff_already_following_message, Toast.LENGTH_SHORT).show();
			} else {
				Log.d(TAG,"no success");
			}
			
			Log.d(TAG,"postExecute.");

			//update the UI
	    	followButton.setEnabled(true);
	    	friendPinText.setVisibility(View.VISIBLE);
	    	// The PIN field is cleared whatever the outcome.
	    	friendPinText.setText("");
	    	progress.setVisibility(View.GONE);
	    	configureMyPinUI();
	    	
	    }

		@Override
		protected Boolean doInBackground(Integer... pin) {
			// Only the first PIN is looked up.
			int pinNumber = pin[0];
			return this.followFriend(pinNumber);
		}
		
		
		/**
		 * Runs on a background thread; the new friend is added to the shared friends list, which
		 * the current adapter also holds, in onPostExecute on the UI thread.
		 */
		private Boolean followFriend(int pinNumber) {
			boolean returnValue = false;
			
			//need to see if the friend is already in my list.
			//if so return
			alreadyFollowing = false;
			// A duplicate PIN is found with a linear scan of the current list, and it skips the
			// server call.
			for (int i=0; i < friends.size(); i++) { 
				if (friends.get(i).getPin() == pinNumber) {
					alreadyFollowing = true;
					break;
				}
			}
			
			if (!alreadyFollowing) {
				// A null status leaves both flags false, so onPostExecute only logs "no success"
				// and shows no toast.
				FriendStatusTo friend = ffManager.handleFriendStatusUpdate(pinNumber);
				Log.d(TAG,"have friend:" + friend);
				if (friend != null) {
					// A status without a name counts as a failed follow.
					if (friend.getName() != null) {
						returnValue = true;
					} else {
						returnValue = false;
					}
					
					
					if (returnValue) {
						AnalyticsManager.followFriend();
						Friend actualFriend = new Friend(friend, pinNumber);
						addedFriend = actualFriend;
						Log.d(TAG,"adding friend to list");
						DatabaseService database = DatabaseManager.getUserDatabase();
						try {
							// The unlock in finally releases the lock even if saving throws.
							database.lock();
							ffManager.saveFriend(actualFriend);
							Log.d(TAG,"saving friend");
						} finally {
							database.unlock();
						}
						
					} else {
						Log.d(TAG,"no success following friend");
					}
				}
			} else {
				Log.d(TAG,"already following");
			}
			
			return returnValue;
		}
	}
	
	/**
	 * Clears the friend list in memory and in storage, through the manager's
	 * deleteAllNonStaticFriends call. The list is then redrawn with a new adapter.
	 */
	private class DeleteAllFriendsTask extends AsyncTask<Void, Void, Void> {
	    public DeleteAllFriendsTask() {
	    }

	    @Override
		protected Void doInBackground(Void... nothing) {
			// A new empty list replaces the field, so the old adapter keeps the previous list
			// until onPostExecute swaps adapters.
			friends = new ArrayList<Friend>();
			ffManager.deleteAllNonStaticFriends(getActivity());
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setListAdapter(new MenuAdapter(FriendFinderFragment.this.getActivity(), friends));
	    }
	}
	
	/**
	 * Deletes the Friends rows for each given PIN under the database lock, then reloads the list
	 * from the manager.
	 */
	private class DeleteFriendTask extends AsyncTask<Integer, Void, Void> {
	    public DeleteFriendTask() {
	    }

	    @Override
		protected Void doInBackground(Integer... pins) {
			
			//delete friend with pin from db
			DatabaseService database = DatabaseManager.getUserDatabase();
			try {
				database.lock();
				for (int pinNum:pins) {
					// For PIN 1234 the where clause is "Pin=1234". The returned count is only
					// logged.
					int numRecords = database.delete("Friends", "Pin=" + pinNum);
					Log.d(TAG,"removed " + numRecords + " records from Friends table");
					
				}
			} finally {
				database.unlock();
			}
	    	
	    	// Reloading instead of removing the row from the old list means the new list needs a
	    	// new adapter.
	    	friends = ffManager.getNonstaticFriends(getActivity());
	    	Log.d(TAG,"set friends array of size " + friends.size());
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			setListAdapter(new MenuAdapter(FriendFinderFragment.this.getActivity(), friends));

	    }
	}
	
	
	/**
	 * Loads the friends when the screen opens. Until it finishes, the friends field and the list
	 * adapter stay unset.
	 */
	private class SetupFriendsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			List<Friend> friendList = ffManager.getNonstaticFriends(getActivity());
			friends = friendList; 
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The adapter is also kept in a field, though later tasks read the list's current
			// adapter instead.
			adapter = new MenuAdapter(FriendFinderFragment.this.getActivity(), friends);
	        setListAdapter(adapter);
		}
	}

	/**
	 * Empty. Nothing in this class depends on a binding.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {		
	}

	// The instructions show no progress of their own while their images download.
	@Override
	public void onStartImageDownload() {
	}

	@Override
	public void onCompleteImageDownload() {
	}

	/**
	 * Does nothing until setupInstructions has run. clearCache(false) drops only the in-memory
	 * cache, and the same base URL keeps drawable image paths working.
	 */
	@Override
	public void reloadWebview(String content) {
		if (instructions != null) {
			instructions.clearCache(false);
			instructions.loadDataWithBaseURL("file:///android_res/drawable/", content, "text/html", "UTF8", null);
		}
	}
}
