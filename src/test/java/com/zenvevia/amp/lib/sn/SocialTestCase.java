/*
 * Gives the social, sponsor and survey tests a variant of waitFor that moves the main looper's
 * clock on by 100 ms before each check, so postDelayed work in the app can come due.
 */
package com.zenvevia.amp.lib.sn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvevia.amp.lib.AmpTestCase;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The clock-driven wait shared by the social area's tests. */
public abstract class SocialTestCase extends AmpTestCase {

	/** Like waitFor, and lets the main looper's clock run on, so delayed posts and timers come due. */
	protected static void waitWithClock(final Callable<Boolean> condition) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each poll adds 100 ms, so a 3-second timer fires after about 30 polls.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return condition.call();
			}
		});
	}
}
