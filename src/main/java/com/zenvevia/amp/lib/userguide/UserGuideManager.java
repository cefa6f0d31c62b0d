/*
 * Builds the Intent that opens the user guide for the advanced map. If the map's database item
 * names a user guide item id, the navigation manager's intent for that item is used, otherwise a
 * plain UserGuideActivity intent. In both cases the map id, a title and a hide-sponsor flag are
 * added.
 */
package com.zenvevia.amp.lib.userguide;

import android.content.Context;
import android.content.Intent;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

public class UserGuideManager
{
	private static int getUserGuideId(int itemId)
	{
		// -1 is returned when the item has no UserGuideId property.
		int returnVal = -1;
		
		DatabaseService dbService = DatabaseManager.getMainDatabase();
		
		try
		{
			dbService.lock();
			
			String sUserGuideId = dbService.getItemExtraProperty(itemId, "UserGuideId");
			
			if(sUserGuideId != null)	
			{
				returnVal = Integer.parseInt(sUserGuideId);
			}
		}
		finally
		{
			// Unlock runs in finally, so the lock is released even when a non-numeric property
			// makes parseInt throw.
			dbService.unlock();
		}
		
		return returnVal;
	}
	
	public static Intent getUserGuideIntent(Context context)
	{
		Intent returnVal = null;
		
		int mapId = LocationInfoManager.getAdvancedMapId();
		int userGuideId = UserGuideManager.getUserGuideId(mapId);

		// Only positive ids count, so 0 or -1 opens UserGuideActivity.
		if(userGuideId > 0)
		{
			returnVal = Factory.getNavigationManager().getIntentForItemId(userGuideId);
		}
		else
		{
			returnVal = new Intent(context, UserGuideActivity.class);
		}
		
		returnVal.putExtra("mapId", mapId);
		returnVal.putExtra("name", context.getString(R.string.user_guide));
		returnVal.putExtra("hidesponsor", true);
		
		return returnVal;
	}
}
