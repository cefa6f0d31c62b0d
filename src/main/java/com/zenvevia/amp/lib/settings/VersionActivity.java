/*
 * Shows a fixed four-row list of build and device information: the app domain ID, the package
 * version name, the messaging registration ID and a licenses entry. The row constants double as
 * list positions, shared by the adapter's getView and by onListItemClick, so reordering them
 * reorders the rows. Only the licenses row is enabled, and tapping it opens PageActivity with
 * attribution extras.
 */
package com.zenvevia.amp.lib.settings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPListActivity;
import com.zenvevia.amp.lib.messaging.Messaging;
import com.zenvevia.amp.lib.web.PageActivity;

public class VersionActivity extends AMPListActivity
{
	private static final String TAG = "VersionActivity";
	
	/**
	 * Each constant is both a row position and the value getView branches on, so the values must
	 * stay 0 to 3 to match getCount.
	 */
	public static final int AMP_ID = 0;
	public static final int VERSION = 1;
	public static final int REGISTRATION_ID = 2;
	public static final int OPEN_SOURCE = 3;
	
	@Override protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState, R.layout.listview_full);
	    
	    getListView().setBackgroundColor(Color.WHITE);
	    getListView().setDividerHeight(1);
	    setListAdapter(new VersionAdapter());
	}
	
	@Override protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		if (position == OPEN_SOURCE){
			Intent intent = new Intent(this, PageActivity.class);
			intent.putExtra("Html", "attribution");
			intent.putExtra("ItemType", "attribution");
			intent.putExtra("Name", "Licenses");
			startActivity(intent);
		}
	}
	
	public class VersionAdapter extends BaseAdapter
	{
		private LayoutInflater inflater = LayoutInflater.from(LibraryApplication.context);
		
		@Override public int getCount() 
		{
			// Fixed at four, one row for each position constant above.
			return 4;
		}

		@Override public Object getItem(int position) 
		{
			return position;
		}

		@Override public long getItemId(int position) 
		{
			return position;
		}
		
		/**
		 * The three info rows are disabled so they do not react to taps, which leaves OPEN_SOURCE
		 * as the only position that reaches onListItemClick's branch.
		 */
		@Override public boolean isEnabled(int position){
			return position == OPEN_SOURCE;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) 
		{ 
			Holder holder;
			// Cells are recycled through a Holder kept in the view tag, so findViewById runs only
			// when a cell is first inflated.
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.cell_version, parent, false);
				holder = new Holder();
				
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			}
			else
				holder = (Holder) convertView.getTag();
				
			if (position == AMP_ID)
			{
				holder.name.setText(getString(R.string.amp_id) + " " + AppDomain.getAppDomainID());
			}
			else if (position == VERSION)
			{
				PackageInfo info = null;
				try
				{
					// Reads this app's own package with no extra flags; if the lookup throws, the
					// text is left unchanged.
					info = getPackageManager().getPackageInfo(getPackageName(), 0);
					holder.name.setText(getString(R.string.version_info) + " " + info.versionName);
				}
				catch (PackageManager.NameNotFoundException nnfe) { }  // Should never get here.
			}
			else if (position == REGISTRATION_ID){
				holder.name.setText(getString(R.string.gcm_info) + " " +  Messaging.getRegistrationId());
				// setTextIsSelectable exists only from Honeycomb on, so the call is guarded here
				// and in the annotated helper; it lets users select the registration ID text.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            	setTextSelectable(holder.name);
	            }
			}
			else if (position == OPEN_SOURCE){
				holder.name.setText(getString(R.string.open_source));
			}
			
			return convertView;
		}
		
		public class Holder
		{
			TextView name;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setTextSelectable(TextView textview){
    	textview.setTextIsSelectable(true);
    }
}
