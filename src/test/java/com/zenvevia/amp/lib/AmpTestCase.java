package com.zenvevia.amp.lib;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Runs the app as the program joins it: the content-server replacement on a copy of the sample
 * content, the app pointed at it, and the launcher started through EULA and sync.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AmpTestCase {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected ContentServer server;
	protected File content;

	@Before
	public void startServer() throws Exception {
		resetStatics();
		content = temp.newFolder("content");
		ContentStore.copy(new File("stubs/server/content"), content);
		server = ContentServer.start(0, content);
		System.setProperty(HostProvider.HOST_URL_PROPERTY, server.getBaseUrl());
	}

	@After
	public void stopServer() {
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
		LibraryApplication.IS_FIRST_LAUNCH = false;
		LibraryApplication.IS_TOPIC_APP = false;
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Starts the launcher, accepts the EULA when it shows, and returns the screen it opens. */
	protected Intent startApp() throws Exception {
		final Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		if (eula != null && eula.isShowing()) {
			eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		final Intent[] next = new Intent[1];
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
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		assertNotNull("timed out", null);
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
