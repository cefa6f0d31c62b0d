package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;

public class StartTest extends AmpTestCase {

	@Test
	public void firstStartSyncsAndShowsOneTabPerRootItem() throws Exception {
		Intent home = startApp();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		MainActivity main = launch(home);
		ActionBar bar = main.getSupportActionBar();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++) {
			tabs.append(i == 0 ? "" : ", ").append(bar.getTabAt(i).getText());
		}
		System.out.println("First screen: " + main.getTitle() + " | tabs: " + tabs);
		assertEquals("Explore, Park Map, Schedule, About", tabs.toString());
	}
}
