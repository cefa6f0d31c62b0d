package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.home.HomeActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sync.ContentSyncer;
import com.facebook.Session;
import com.google.inject.Inject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Static lazy accessors for shared services, with optional pbn overrides loaded by reflection.
 */
public class Factory {
	private static final String TAG = "Factory";
	private static ConnectionModeService connectionModeService;
	private static ContentSyncer contentSyncer;
	@Inject
	private static NavigationManager navManager;
	private static FacebookHelper facebook;
	private static Session session;
	
	public static ContentSyncer getContentSyncer(){
		// Lazy and unsynchronized; the first successful result, pbn or standard, is cached for the
		// life of the process.
		if(contentSyncer == null){
			//First we see if there is a pbn version of the contentSyncer available.
			//if so, we use it, otherwise we just use the straight amp library version
			contentSyncer = getPbnContentSyncer();
			if(contentSyncer == null){
				Log.d(TAG, "contentSyncer is still null. getting standard");
				contentSyncer = new ContentSyncer();
			}
		}
		return contentSyncer;
	}
	
	
	//This will attempt to load the pbn version of the contentSyncer object.
	//Factory WILL load a class from the Pbn project even though it doesn't normally do that
	private static ContentSyncer getPbnContentSyncer() {
		ContentSyncer contentSyncer = null;
		try {
			Class<?> pbnFactoryClass = Class.forName("com.zenvevia.amp.pbn.PbnContentSyncer");
			Log.d(TAG, "Loading PbnContentSyncer");
			contentSyncer = 
					(ContentSyncer) pbnFactoryClass.newInstance();
		} catch (Throwable e) {
			System.err.println(e);
		}
		return contentSyncer;
	}

	
	
	public static FacebookHelper getFacebookHelper(Activity act) {
		return getFacebookHelper(act, true);
	}
	
	/**
	 * Caches the active session in a static as a side effect; false when there is no session.
	 */
	public static boolean fbSessionActive(){
		session = Session.getActiveSession();
		return session == null ? false : session.isOpened();
	}
	
	/**
	 * logIn and act only matter on the first call; later calls return the cached helper whatever
	 * is passed.
	 */
	public static FacebookHelper getFacebookHelper(Activity act, boolean logIn) {
		if(facebook == null){
			facebook = getPbnFacebookHelper(act, logIn);
			if(facebook == null){
				Log.d(TAG, "facebook is still null. getting standard");
				facebook = roboguice.RoboGuice.getInjector(act).getInstance(FacebookHelper.class);
			}
		}
		return facebook;
	}
	
	
	//This will attempt to load the pbn version of the FacebookHelper object.
	private static FacebookHelper getPbnFacebookHelper(Activity act, boolean logIn) {
		//First we see if there is a pbn version of the Facebook available.
		//if so, we use it, otherwise we just use the straight amp library version
		FacebookHelper facebook = null;
		try {
			Class<?> facebookClass = Class.forName("com.zenvevia.amp.pbn.sn.PbnFacebookHelper");
			Class [] partypes = new Class[2];
			partypes[0] = Activity.class;
			partypes[1] = boolean.class;
			// Needs a public (Activity, boolean) constructor; primitive boolean.class must match
			// exactly.
			Constructor<?>  ct = facebookClass.getConstructor(partypes);
			Object [] arglist = new Object[2];
			arglist[0] = act;
			arglist[1] = new Boolean(logIn);
			
			Log.d(TAG, "using PbnFacebookHelper");
			facebook = (FacebookHelper) ct.newInstance(arglist);
		} catch (Throwable e) {
			System.err.println(e);
		}
		return facebook;
	}
	

	public static NavigationManager getNavigationManager(){
		return navManager;
	}


	public static ConnectionModeService getConnectionMode() {
		if(connectionModeService == null){
			Log.d(TAG, "generating connectionMode");
			connectionModeService = new ConnectionModeService();
		}
		return connectionModeService;
	}
	
	/**
	 * Replaces the cached instance, so later getConnectionMode calls return the new one.
	 */
	public static ConnectionModeService createNewConnectionMode(){
		connectionModeService = new ConnectionModeService();
		return connectionModeService;
	}
	
	//Creates the pbn SosService, if present, and shows its alert.
	public static void showSosAlert(Activity activity)
	{
		try {
			Class<?> pbnFactoryClass = Class.forName("com.zenvevia.amp.pbn.map.gps_map.sos.SosService");
			 Class [] partypes = new Class[1];
			 partypes[0] = Activity.class;
			 Constructor<?>  ct = pbnFactoryClass.getConstructor(partypes);
			 Object [] arglist = new Object[1];

			 arglist[0] = activity;
			 // showSosAlert must be a public no-argument method; any failure is printed and the
			 // alert is not shown.
			 Method meth = pbnFactoryClass.getMethod("showSosAlert", (Class[]) null);
			 meth.invoke(ct.newInstance(arglist), (Object[]) null); 
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	//switching logic as to what class AmpActivity to use
	//for the Home page.
	public static Intent getHomeActivity()
	{
		Intent intent;
		
		String navStyle =LibraryApplication.getAppDomainSetting("appnavigationstyle"); 
		// Setting lookup lowercases the key, so "sublevel" compares case-insensitively against a
		// stored lowercase key.
		if(navStyle!=null&&navStyle.equalsIgnoreCase("sublevel"))
		{
			intent = new Intent(LibraryApplication.context, HomeActivity.class);	
		}
		else
		{
			List<Item> items = ItemManager.getRootItems();

			// A single root item or slider navigation opens that item directly in
			// AmpFragmentActivity; with no root items it falls back to MainActivity.
			if(items.size()==1 || (navStyle!=null&&navStyle.equalsIgnoreCase("slider"))){
				
				// An item the router gives no intent for falls back to MainActivity too.
				intent = items.size()>0 ? Factory.getNavigationManager().getIntentForItem(items.get(0)) : null;
				if(intent != null){
					intent.putExtra("IsTopLevel", true);
					intent.putExtra("Item",items.get(0));
					
					//get correct class for this itemID
					//since we already have the item, we 
					//can just call the NavManager and it
					//will handle everything.
					
					intent.setClass(LibraryApplication.context, AmpFragmentActivity.class);
				}
				else{
					intent = new Intent(LibraryApplication.context,MainActivity.class);
				}
			}
			else
			{
				//If use_action_bar is set use the
				//action bar themed MainActivity, otherwise use MainLegacyTabsActivity
				if(LibraryApplication.context.getResources().getBoolean(R.bool.use_action_bar)) 
				{
					intent = new Intent(LibraryApplication.context,MainActivity.class);
					intent.putExtra("IsTopLevel", true);
				}
				else
				{
					intent = new Intent(LibraryApplication.context,MainLegacyTabsActivity.class);
				}
			}
		}
		return intent;
	}
	
	
	
}
