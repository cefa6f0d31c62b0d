package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zenvevia.amp.lib.debug.MyLog;

//DANGER:  This class does not use dependency injection, and therefore should be used with care 
public class AppDomain {
	public static final String DRAWABLE = "drawable"; 
	public static final String STRING = "string";
	public static final String TAG = "AppDomain";
	
	
	// TODO need to clean this up so getAppDomainID is always treated the same way whenever you need it
	private static String mAppDomainID = null;
	
	
	private AppDomain(){}
	
	public static int getResID(String resString, String type){
		return getResID(LibraryApplication.context, resString, type);
	}
	
	public static int getResID(Context ctx, String resString, String type){
        //If the app has multiple_domains AND an appdomainid
        //set, try to use an 'appendedResId'
        //appended resIds are the normal resource id suffixed with '_' and 
        //the appdomain id.
        //example: Drawable Icon_Home with resource id "Icon_Home", app domain 
        //		id "sm4", then the appended resId will be "Icon_Home_sm4".
        //If we do not find an appended resId, we fall back to the
        //non-appended resId.
		
		String appDomainID = null;
		// When mAppDomainID is still null it is set from start_app_domain here, so a later
		// getAppDomainID returns that value, not app_domain_id.
		boolean hasMult = ctx.getResources().getBoolean(R.bool.has_multiple_domains);
		//fall back to the start_app_domain resource when no app domain id has been set yet
		if(mAppDomainID == null){
			mAppDomainID = ctx.getResources().getString(R.string.start_app_domain);
		}
		
		if (hasMult && mAppDomainID != null) {
			appDomainID = mAppDomainID;
			int appendedResId =
					ctx.getResources().getIdentifier(resString + "_" + appDomainID,
					type, ctx.getPackageName());
			// getIdentifier returns 0 when no resource of that name exists; in that case the
			// lookup falls back to the plain name, which may also be 0.
			if (appendedResId == 0) {
				MyLog.d(TAG, "Didn't find " + type);
				return ctx.getResources().getIdentifier(resString,
						type, ctx.getPackageName());
			}
			return appendedResId;
		} else {
			return ctx.getResources().getIdentifier(resString,
					type, ctx.getPackageName());
		}
	}
	
	
	public static int getResID(Activity act, String resString){
		return getResID(act.getApplicationContext(), resString, STRING);
	}
	
	public static int getResID(Context ctx, String resString){
		return getResID(ctx, resString, STRING);
	}
	
	/**
	 * Null or blank ids are reloaded from the app_domain_id string resource. That name is itself
	 * resolved through getResID, so a domain-suffixed variant wins when multiple domains are on.
	 */
	public static String getAppDomainID(){
		if(mAppDomainID == null ||  
				mAppDomainID.trim().length() == 0){
			int appDomainInt = 
					AppDomain.getResID(LibraryApplication.context, "app_domain_id");
			mAppDomainID = LibraryApplication.context.getResources().getString(appDomainInt);
		}
		return mAppDomainID;
	}
	
	/**
	 * Later getResID calls use the new id in their suffix lookups; an empty string is stored as is
	 * and replaced on the next getAppDomainID.
	 */
	public static void setAppDomainID(String id)
	{
		Log.d(TAG, "setting AppDomainID to " + id);
		mAppDomainID = id;
		Log.d(TAG, "mAppDomainID is " + mAppDomainID);
	}
	
}
