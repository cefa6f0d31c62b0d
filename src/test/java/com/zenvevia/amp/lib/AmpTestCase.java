/*
 * Base for Robolectric tests that run the app against a local content server. Before each test it
 * resets process-wide statics and gives background tasks their own executor. It then copies the
 * sample content into a temporary folder, starts the server and points the app's host property at
 * it. Helpers add rows and images to the server, start the launcher and run the main looper until
 * a condition holds. Others read views, list rows, map markers and what the server received.
 */
package com.zenvevia.amp.lib;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseServiceImpl;
import com.zenvevia.amp.stubs.server.ContentServer;
import com.zenvevia.amp.stubs.server.ContentStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Runs the app as the program joins it: the content-server replacement on a copy of the sample
 * content, the app pointed at it, and the launcher started through EULA and sync.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AmpTestCase {
	/**
	 * JUnit deletes the folder after each test, so copied content and written images never reach
	 * the next test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected ContentServer server;
	protected File content;
	/**
	 * Counter for generated row ids, shared by item links, extra properties and settings, so each
	 * gets a distinct id within a test.
	 */
	private int nextId = 5000;

	@Before
	public void startServer() throws Exception {
		// Cleared first, so nothing left by an earlier test in this JVM carries into the app
		// start.
		resetStatics();
		// Each test's background tasks run on a serial executor of their own, as a new process's
		// would, so a task left waiting on an earlier test's stopped server can't hold up this one's.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(task -> {
			Thread thread = new Thread(task);
			// Daemon threads don't keep the JVM alive when a task never finishes.
			thread.setDaemon(true);
			return thread;
		}));
		content = temp.newFolder("content");
		// Working on a copy lets tests add rows and files without changing the sample content on
		// disk.
		ContentStore.copy(new File("stubs/server/content"), content);
		server = ContentServer.start(0, content);
		// Set after the server starts, so the URL is the one the running server reports.
		System.setProperty(HostProvider.HOST_URL_PROPERTY, server.getBaseUrl());
	}

	@After
	public void stopServer() {
		// Null when startServer failed before the server came up.
		if (server != null) {
			server.stop();
		}
	}

	/** The process-wide statics that a new process would start without. */
	protected static void resetStatics() throws Exception {
		for (String name : new String[] { "userDatabase", "mainDatabase", "userTempDatabase", "mainTempDatabase" }) {
			setStatic(DatabaseManager.class, name, null);
		}
		setStatic(DatabaseServiceImpl.class, "lastDomainStarted", null);
		setStatic(LibraryApplication.class, "appDomainSettings", null);
		setStatic(AppDomain.class, "mAppDomainID", null);
		setStatic(Factory.class, "connectionModeService", null);
		// Both flags go back to false, the values these tests start from.
		LibraryApplication.IS_FIRST_LAUNCH = false;
		LibraryApplication.IS_TOPIC_APP = false;
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		// setAccessible allows writing private statics; a misspelt name throws
		// NoSuchFieldException and fails the test.
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Starts the launcher, accepts the EULA when it shows, and returns the screen it opens. */
	protected Intent startApp() throws Exception {
		final Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing is clicked; the latest dialog may be one that has
		// already closed.
		if (eula != null && eula.isShowing()) {
			eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		final Intent[] next = new Intent[1];
		// The launcher goes through EULA and sync before starting its next screen, so the check
		// repeats while the looper runs.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(loading).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Runs the main looper until the condition holds (background threads go on meanwhile). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 60 seconds, running the main looper and then sleeping 25 ms between
		// checks.
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		// assertNotNull on null always fails, so a timeout fails the test with the message "timed
		// out".
		assertNotNull("timed out", null);
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) throws Exception {
		// Builds the activity class named in the intent's component, so the intent must name its
		// target class.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Puts a row of alternating field names and values into the server's table. */
	protected void putRow(String table, Object... fields) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		// Fields come as name and value pairs; an odd count throws on the last name, and a
		// non-String name throws ClassCastException.
		for (int i = 0; i < fields.length; i += 2) {
			row.put((String) fields[i], fields[i + 1]);
		}
		server.getStore().putRow(table, row);
	}

	/**
	 * Adds an item; a parent above 0 makes it that item's child (parent 1 = a new root item) at the sort order
	 * (0 = after the items added so far) with the path, e.g. "/1/2/". Then its extra properties (key, value
	 * pairs). Returns the ItemSubItem id, 0 without a parent.
	 */
	protected int item(int id, String name, String type, String content, int parent, int sortOrder, String path, String... ieps) {
		// Image fields are set to 0 or empty strings, so items added here carry no image.
		putRow("Item", "Id", id, "Name", name, "Content", content, "ItemType", type, "ImageId", 0, "ImageUrl", "",
				"ImageFileName", "", "ImageFolderName", "");
		int link = 0;
		if (parent > 0) {
			// The link id comes from nextId; e.g. the first linked item in a test gets ItemSubItem
			// id 5000 and, with sortOrder 0, also sort order 5000, so later items sort after it.
			link = nextId++;
			putRow("ItemSubItem", "Id", link, "ParentId", parent, "ChildId", id, "SortOrder", sortOrder > 0 ? sortOrder : link, "Path", path);
		}
		for (int i = 0; i < ieps.length; i += 2) {
			// ieps must have an even length; an odd count throws on the missing value.
			iep(id, ieps[i], ieps[i + 1]);
		}
		return link;
	}

	/** An item with a Location row at lat/lon. */
	protected void location(int id, String name, String type, int parent, int sortOrder, String path, double lat, double lon) {
		item(id, name, type, "", parent, sortOrder, path);
		// The Location row reuses the item id as its own id.
		putRow("Location", "Id", id, "ItemId", id, "Latitude", lat, "Longitude", lon);
	}

	protected void iep(int itemId, String key, Object value) {
		// The value is stored as text; e.g. 3 becomes "3" and null becomes "null".
		putRow("ItemExtraProperties", "Id", nextId++, "ItemId", itemId, "Key", key, "Value", String.valueOf(value));
	}

	protected void setting(String name, String value) {
		// Each call takes a new id from nextId, even for a name already set.
		putRow("AppDomainSettings", "Id", nextId++, "Name", name, "Value", value);
	}

	/** A width x height PNG of one colour in the content's pages/; its URL on the server. */
	protected String png(String name, int width, int height, int rgb) throws Exception {
		// TYPE_INT_RGB has no alpha channel, so the top byte of rgb is ignored.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, rgb);
		File pages = new File(content, "pages");
		// mkdirs creates pages/ on first use and does nothing once it exists.
		pages.mkdirs();
		ImageIO.write(image, "png", new File(pages, name));
		return server.getBaseUrl() + "pages/" + name;
	}

	/** Turns GPS on and hands the platform a fix, as the device would. */
	protected static void fix(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is turned on before the fix is simulated.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// A 5 metre accuracy and the current time make the fix look fresh and precise to any code
		// that checks them.
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
	}

	/** The texts of the TextViews under the view, in layout order, visible ones only. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// An invisible or gone view hides its whole subtree, so the recursion stops here.
		if (view.getVisibility() != View.VISIBLE)
			return out;
		// Empty TextViews are skipped; buttons count too, since they are TextViews.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				out.addAll(texts(group.getChildAt(i)));
		}
		return out;
	}

	/** The names shown by the list's rows (header and footer views left out). */
	protected static List<String> rows(AbsListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		int headers = 0, footers = 0;
		if (adapter instanceof HeaderViewListAdapter) {
			headers = ((HeaderViewListAdapter) adapter).getHeadersCount();
			footers = ((HeaderViewListAdapter) adapter).getFootersCount();
		}
		// Only data rows are read; e.g. with 1 header, 1 footer and a count of 7, positions 1 to 5
		// are read.
		for (int i = headers; adapter != null && i < adapter.getCount() - footers; i++) {
			// Each row view is built fresh, with no recycled view passed in.
			View row = adapter.getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.name);
			// A row without a name view falls back to all its visible texts joined by " | ".
			out.add(name == null ? String.join(" | ", texts(row)) : name.getText().toString());
		}
		return out;
	}

	/** The map stand-in inside the activity's views, or null. */
	protected static GoogleMap findMap(View view) {
		// Searches depth-first and returns the first MapView found.
		if (view instanceof MapView) {
			return ((MapView) view).getMap();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GoogleMap map = findMap(((ViewGroup) view).getChildAt(i));
				if (map != null) {
					return map;
				}
			}
		}
		return null;
	}

	protected static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers()) {
			// Requires an exact title match; a marker with no title never matches, and among equal
			// titles the first one wins.
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		return null;
	}

	/** Waits for the activity to start another one and returns that intent. */
	protected static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		// Assigning inside the lambda keeps the intent found by the check that succeeds.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** What the server's endpoints of the area (e.g. "social") have received, as JSON. */
	protected String received(String area) throws Exception {
		// Asks the endpoint at the base URL plus the area and "/received", and decodes the whole
		// body as UTF-8.
		InputStream in = new URL(server.getBaseUrl() + area + "/received").openStream();
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
