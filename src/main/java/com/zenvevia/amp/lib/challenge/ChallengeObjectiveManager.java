/*
 * Holds process-wide static state for walking a challenge's objectives: the objective item list,
 * the current position in it, a completed-objective counter and a flag for showing an image on
 * completion. Callers set the list with setObjectivesItemArray and the position with setPosition
 * before stepping; apart from getTotalCount, the methods that read the list do so without a null
 * check. getObjectiveStatus maps a stored status string to an icon, preferring a URL from the
 * parent item's extra properties over a bundled drawable. checkGPSTracker turns the device's
 * distance from an objective's required location into a PASSED or FAILED status.
 */
package com.zenvevia.amp.lib.challenge;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;

import java.util.List;

public class ChallengeObjectiveManager {

	public static boolean displayImageOnChallengeCompletion = false;
	private static int mCurrentPosition;
	/**
	 * Reset to 0 by ChallengeObjectiveDBManager.deleteChallengeTables.
	 */
	private static int mCompletedObjectives = 0;

	public static boolean isDisplayImageOnChallengeCompletion() {
		return displayImageOnChallengeCompletion;
	}

	public static void setDisplayImageOnChallengeCompletion(
			boolean displayImageOnChallengeCompleti) {
		displayImageOnChallengeCompletion = displayImageOnChallengeCompleti;
	}

	private static List<Item> objectivesArray;

	/**
	 * Needs the list to be set; getTotalCount is the variant that returns 0 when it is null.
	 */
	public static int getObjectiveItemCount() {
		return objectivesArray.size();
	}

	public static int getCurrentPosition() {
		return mCurrentPosition;
	}

	public static int getTotalCount() {
		return objectivesArray != null ? objectivesArray.size() : 0;
	}

	public static int getCompletedObjectives() {
		return mCompletedObjectives;
	}

	public static void setCompletedObjectives(int completedObjectives) {
		mCompletedObjectives = completedObjectives;
	}

	public static void setPosition(int position) {
		mCurrentPosition = position;
	}

	public static List<Item> getObjectiveItemArray() {
		return objectivesArray;
	}

	public static Item getObjectiveItem(int position) {
		return objectivesArray.get(position);
	}

	public static void setObjectivesItemArray(List<Item> itemArray) {
		objectivesArray = itemArray;
	}

	/**
	 * True when no item follows the current position; for example, with 3 items, position 2 gives
	 * 2 + 1 >= 3, which is true.
	 */
	public static boolean isLastPosition() {
		return (mCurrentPosition + 1 >= objectivesArray.size());
	}

	/**
	 * Advances the position and returns the id of the item it lands on. It returns -1 without
	 * moving when already at the end or when the position is negative. With 3 items at position 0
	 * it moves to 1 and returns item 1's id; at position 2 it returns -1.
	 */
	public static int getNextObjectiveItem() {
		if (mCurrentPosition >= 0 && mCurrentPosition + 1 < objectivesArray.size()) {
			mCurrentPosition++;
			return objectivesArray.get(mCurrentPosition).getId();
		} else {
			return -1;
		}
	}

	/**
	 * Uses the same bounds as getNextObjectiveItem but only peeks at the following item's id,
	 * leaving the position unchanged so a later getNextObjectiveItem returns that same id.
	 */
	public static int getNextObjectiveItemWithoutIncreasingPosition() {
		if (mCurrentPosition >= 0 && mCurrentPosition + 1 < objectivesArray.size()) {
			return objectivesArray.get(mCurrentPosition + 1).getId();
		} else {
			return -1;
		}
	}

	/**
	 * Chooses the icon for one objective from the parent challenge item found by parentId. For
	 * each state, a non-blank URL in the parent's extra properties is loaded through ImageFinder;
	 * otherwise a bundled drawable is used. Any non-null status other than PASSED, FAILED or
	 * LOCKED, compared case-insensitively, gets the unlocked icon.
	 */
	public static Drawable getObjectiveStatus(Context context, String status, int parentId, int currentPosition) {
		Drawable objectiveStatusIcon = null;
		Item parentItem = ItemManager.getItemForId(parentId);
		if (status != null) {
			if (status.equalsIgnoreCase(ChallengeObjectiveDBManager.OBJECTIVE_STATUS_PASSED)) {
				if (parentItem.getItemExtraProperty("ObjectivePassedIconUrl") != null
						&& !parentItem.getItemExtraProperty("ObjectivePassedIconUrl").trim().equalsIgnoreCase("")) {
					objectiveStatusIcon = ImageFinder.getDrawable(parentItem.getItemExtraProperty("ObjectivePassedIconUrl"));
				} else {
					objectiveStatusIcon = context.getResources().getDrawable(R.drawable.challenge_objective_passed);
				}
			} else if (status.equalsIgnoreCase( ChallengeObjectiveDBManager.OBJECTIVE_STATUS_FAILED)) {
				if (parentItem.getItemExtraProperty("ObjectiveFailedIconUrl") != null
						&& !parentItem.getItemExtraProperty("ObjectiveFailedIconUrl").trim().equalsIgnoreCase("")) {
					objectiveStatusIcon = ImageFinder.getDrawable(parentItem.getItemExtraProperty("ObjectiveFailedIconUrl"));
				} else {
					objectiveStatusIcon = context.getResources().getDrawable(R.drawable.challenge_objective_failed);
				}
			} else if (status.equalsIgnoreCase( ChallengeObjectiveDBManager.OBJECTIVE_STATUS_LOCKED)) {
				if (parentItem.getItemExtraProperty("ObjectiveLockedIconUrl") != null
						&& !parentItem.getItemExtraProperty("ObjectiveLockedIconUrl").trim().equalsIgnoreCase("")) {
					objectiveStatusIcon = ImageFinder.getDrawable(parentItem.getItemExtraProperty("ObjectiveLockedIconUrl"));
				} else {
					objectiveStatusIcon = context.getResources().getDrawable(R.drawable.challenge_detail_locked);
				}
			} else {
				if (parentItem.getItemExtraProperty("ObjectiveUnlockedIconUrl") != null
						&& !parentItem.getItemExtraProperty("ObjectiveUnlockedIconUrl").trim().equalsIgnoreCase("")) {
					objectiveStatusIcon = ImageFinder.getDrawable(parentItem.getItemExtraProperty("ObjectiveUnlockedIconUrl"));
				} else {
					objectiveStatusIcon = context.getResources().getDrawable( R.drawable.challenge_detail_unlocked);
				}
			}
		} else {
			// With no stored status, ordered challenges show only the objective at position 0 as
			// unlocked and every later one as locked; unordered challenges show all of them as
			// unlocked.
			if (NavigationManagerImpl.ObjectiveCompletionOrderingRequired) {
				if (currentPosition == 0) {
					if (parentItem.getItemExtraProperty("ObjectiveUnlockedIconUrl") != null
							&& !parentItem.getItemExtraProperty("ObjectiveUnlockedIconUrl").trim().equalsIgnoreCase("")) {
						objectiveStatusIcon = ImageFinder.getDrawable(parentItem.getItemExtraProperty("ObjectiveUnlockedIconUrl"));
					} else {
						objectiveStatusIcon = context.getResources().getDrawable( R.drawable.challenge_detail_unlocked);
					}
				} else {
					if (parentItem.getItemExtraProperty("ObjectiveLockedIconUrl") != null
							&& !parentItem.getItemExtraProperty("ObjectiveLockedIconUrl").trim().equalsIgnoreCase("")) {
						objectiveStatusIcon = 
								ImageFinder.getDrawable(parentItem.getItemExtraProperty("ObjectiveLockedIconUrl"));
					} else {
						objectiveStatusIcon = context.getResources().getDrawable(R.drawable.challenge_detail_locked);
					}
				}
			} else {
				if (parentItem.getItemExtraProperty("ObjectiveUnlockedIconUrl") != null
						&& !parentItem.getItemExtraProperty("ObjectiveUnlockedIconUrl").trim().equalsIgnoreCase("")) {
					objectiveStatusIcon = ImageFinder.getDrawable(parentItem.getItemExtraProperty("ObjectiveUnlockedIconUrl"));
				} else {
					objectiveStatusIcon = context.getResources().getDrawable( R.drawable.challenge_detail_unlocked);
				}
			}
		}
		return objectiveStatusIcon;
	}

	/**
	 * Compares the device location with the location of the item named by the objective's
	 * RequiredLocationItemId property. It returns PASSED when the distance is within
	 * LocationUnlockRadius, read as feet, and FAILED otherwise. It returns null when that id is
	 * blank, the location is unknown or the radius is blank, and also when location is
	 * unavailable, in which case the settings alert is shown.
	 */
	public static String checkGPSTracker(Context context, Item item,
			String TAG) {
		ChallengeObjectiveGPSTracker gps = new ChallengeObjectiveGPSTracker(
				context);
		if (gps.canGetLocation()) // gps enabled
		{
			String reqLocationItemId = item.getItemExtraProperty("RequiredLocationItemId");

			if (reqLocationItemId != null && !item.getItemExtraProperty("RequiredLocationItemId").trim().equalsIgnoreCase("")) {
				// parseInt throws NumberFormatException if the property is not an integer.
				AmpLocation loc = LocationInfoManager.getLocationForItem( Integer.parseInt(reqLocationItemId));
				if (loc != null) {
					Location locationA = new Location("point A");
					locationA.setLatitude(loc.getLatitude());
					locationA.setLongitude(loc.getLongitude());
					Location locationB = new Location("Our Location");
					locationB.setLatitude(gps.latitude);
					locationB.setLongitude(gps.longitude);

					float distance = locationA.distanceTo(locationB);
					Log.i(TAG, "distance in meters=" + distance);
					Log.i(TAG, "distance in feet="
							+ metersToFeet(distance));
					Log.i(TAG,
							"LocationUnlockRadius="
									+ item.getItemExtraProperty("LocationUnlockRadius"));
					if (item.getItemExtraProperty("LocationUnlockRadius") != null
							&& !item.getItemExtraProperty(
									"LocationUnlockRadius").trim()
									.equalsIgnoreCase("")) {
						// Distance is converted to feet before comparing, so the radius is in
						// feet: 100 m becomes 328.08 ft, which fails a radius of 300 and passes
						// one of 330.
						double distanceInFeet = metersToFeet(distance);
						double LocationUnlockRadius = Double.parseDouble(item
								.getItemExtraProperty("LocationUnlockRadius"));
						if (distanceInFeet <= LocationUnlockRadius)
							return ChallengeObjectiveDBManager.OBJECTIVE_STATUS_PASSED;
						else
							return ChallengeObjectiveDBManager.OBJECTIVE_STATUS_FAILED;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			gps.showSettingsAlert();
		}
		return null;
	}

	private static double metersToFeet(double meter) {
		return (meter * 3.2808);
	}

}
