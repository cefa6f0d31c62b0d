/*
 * Checks that the Robolectric-created AMPApplication, once its onCreate has run, is
 * LibraryApplication.context and sets app domain id "1".
 */
package com.zenvevia.amp.wildadventures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AMPApplicationTest {

	@Test
	public void onCreateSetsUpContextAndAppDomain() {
		AMPApplication app = (AMPApplication) RuntimeEnvironment.getApplication();
		assertSame(app, LibraryApplication.context);
		assertEquals("1", AppDomain.getAppDomainID());
	}
}
