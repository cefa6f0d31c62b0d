/*
 * Challenge-map toolbar. init records the challenge id in a static field that challenge plugins
 * read through getMapId. After the parent's mapLoaded it builds the objective list and the
 * remaining-count label, unless the directions list already has an adapter.
 */
package com.zenvevia.amp.lib.map.gps_map.directions;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveDBManager;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveManager;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.map.gps_map.ChallengeObjectiveMenuAdapter;
import com.zenvevia.amp.lib.map.gps_map.MapSettings;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationDelegate;
import com.zenvevia.amp.lib.map.gps_map.toolbar.ToolbarPlugin;

import java.util.List;

/**
 * The toolbar of a challenge map. It keeps the challenge id (the map id it is given) for the
 * challenge plugins, and once the map is loaded fills the objective list and the "N more" count
 * when no leg directions have filled them.
 */
public class ChallengesDirectionToolbarPlugin extends ToolbarPlugin {
	/**
	 * Static, so every instance shares it and the most recent init wins.
	 */
	private static int mapId;

	@Override
	public void init(Bundle arguments, MapController mapController, Activity activity, View view,
			MapSettings mapSettings, int mapId, LocationDelegate locationDelegate) {
		super.init(arguments, mapController, activity, view, mapSettings, mapId, locationDelegate);
		ChallengesDirectionToolbarPlugin.mapId = mapId;
	}

	public static int getMapId() {
		return mapId;
	}

	@Override
	public void mapLoaded() {
		super.mapLoaded();
		ListView directionsList = (ListView) getView().findViewById(R.id.directions_list);
		// An adapter here means the parent's mapLoaded already filled the list, so that content is
		// kept.
		if (directionsList.getAdapter() != null) {
			return;
		}
		List<Item> objectives = ItemManager.getChallengeMenuItem(mapId);
		// Publishes the objectives so ChallengeObjectiveManager holds the same list that the
		// adapter shows.
		ChallengeObjectiveManager.setObjectivesItemArray(objectives);
		int completed = 0;
		for (Item objective : objectives) {
			String status = ChallengeObjectiveDBManager.getObjectiveStatusValue(objective.getId());
			// Passed or failed, compared without regard to case, counts as completed; any other
			// status, including null, stays open.
			if (ChallengeObjectiveDBManager.OBJECTIVE_STATUS_PASSED.equalsIgnoreCase(status)
					|| ChallengeObjectiveDBManager.OBJECTIVE_STATUS_FAILED.equalsIgnoreCase(status)) {
				completed++;
			}
		}
		ChallengeObjectiveManager.setCompletedObjectives(completed);
		TextView objectivesCount = (TextView) getView().findViewById(R.id.objectives_count_tv);
		// For example, 5 objectives with 2 passed and 1 failed give completed 3 and the label "2
		// more".
		objectivesCount.setText((objectives.size() - completed) + " more");
		directionsList.setAdapter(new ChallengeObjectiveMenuAdapter(getActivity(), ItemManager.getItemForId(mapId), objectives, false));
	}
}
