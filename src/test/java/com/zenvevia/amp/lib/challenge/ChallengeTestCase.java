package com.zenvevia.amp.lib.challenge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AmpTestCase;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.ItemManager;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Rows of content added before the start, location fixes and screen reads shared by this area's tests. */
public abstract class ChallengeTestCase extends AmpTestCase {

	static final String ANSWERS = "[{\"text\":\"Red\",\"correct\":false},{\"text\":\"Blue\",\"correct\":true}]";
	private int iepId = 100;

	/** Adds an item under a parent, with its extra properties (key, value pairs). */
	void item(int id, int parent, int order, String name, String type, String content, String... ieps) {
		server.getStore().putRow("Item", row("Id", id, "Name", name, "Content", content, "ItemType", type, "ImageId", 0,
				"ImageUrl", "", "ImageFileName", "", "ImageFolderName", ""));
		server.getStore().putRow("ItemSubItem", row("Id", id, "ParentId", parent, "ChildId", id, "SortOrder", order,
				"Path", "/1/" + parent + "/"));
		for (int i = 0; i < ieps.length; i += 2) {
			server.getStore().putRow("ItemExtraProperties", row("Id", iepId++, "ItemId", id, "Key", ieps[i], "Value", ieps[i + 1]));
		}
	}

	void location(int itemId, double lat, double lon) {
		item(itemId, 1, 99, "Spot " + itemId, "Page", "", new String[0]);
		server.getStore().putRow("Location", row("Id", itemId, "ItemId", itemId, "Latitude", lat, "Longitude", lon));
	}

	static Map<String, Object> row(Object... kv) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			row.put((String) kv[i], kv[i + 1]);
		}
		return row;
	}

	static void fix(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	static Intent open(int itemId) {
		return Factory.getNavigationManager().getIntentForItem(ItemManager.getItemForId(itemId));
	}

	/** The list's row view at the position, laying the list out first as the screen would. */
	static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.objective_image)).getDrawable()).getCreatedFromResId();
	}

	/** A plain image of the size, served by the test server at /pages/name. */
	void png(String name, int width, int height) throws Exception {
		File pages = new File(content, "pages");
		pages.mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(pages, name));
	}

	/** The next screen the activity starts, waiting for it when it is started in the background. */
	static Intent started(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String[] concat(String[] a, String... b) {
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
