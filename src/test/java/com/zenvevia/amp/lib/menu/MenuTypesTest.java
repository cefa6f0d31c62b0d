/*
 * Robolectric tests that each menu type routes to its own activity, lists its children and opens a
 * tapped child. The LISTS table drives one loop over six list-style menus. Each row gives the menu
 * id, its item type, the IEP that picks the layout, the expected activity and the id of its list
 * view. The loop stores two child pages per menu before startApp and checks each menu afterwards.
 * Separate tests cover rotating image, accordion and toggle menus, and accordion indicator images
 * that arrive after their screen is destroyed.
 */
package com.zenvevia.amp.lib.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.menu.accordion.AccordionMenuActivity;
import com.zenvevia.amp.lib.menu.tile.StaggeredTileActivity;
import com.zenvevia.amp.lib.menu.tile.TileMenuActivity;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class MenuTypesTest extends MenuTestSupport {

	/** menu id, item type, menutype IEP or null, other IEP key, its value, screen, list view id */
	private static final Object[][] LISTS = {
		{ 200, "Menu", null, "imagemenu", "true", ImageMenuActivity.class, android.R.id.list },
		{ 210, "Menu", "grid", null, null, GridMenuActivity.class, R.id.grid_view },
		{ 220, "Menu", "tile", null, null, StaggeredTileActivity.class, R.id.staggered_grid_view },
		{ 230, "Menu", "banner", null, null, TileMenuActivity.class, android.R.id.list },
		{ 240, "KeywordGroup", "list", null, null, KeywordGroupActivity.class, android.R.id.list },
		{ 250, "KeywordGroup", "banner", null, null, KeywordGroupBannerActivity.class, android.R.id.list },
	};

	@Test
	public void listMenusShowTheirChildrenAndOpenThem() throws Exception {
		// Holds the link id item returns for each menu's second child, indexed like LISTS, so
		// betaLinks[1] belongs to grid menu 210.
		int[] betaLinks = new int[LISTS.length];
		for (int i = 0; i < LISTS.length; i++) {
			Object[] row = LISTS[i];
			int id = (Integer) row[0];
			item(id, "Menu " + id, (String) row[1], "", 1, 0, "/");
			// Children take ids id+1 and id+2. For example, menu 200 gets 201 Alpha 200 and 202
			// Beta 200, keeping each menu inside its own block of ten ids.
			item(id + 1, "Alpha " + id, "Page", "<p>a</p>", id, 0, "/");
			betaLinks[i] = item(id + 2, "Beta " + id, "Page", "<p>b</p>", id, 0, "/");
			// A null menutype leaves the layout to the other IEP, as for image menu 200.
			if (row[2] != null)
				iep(id, "menutype", (String) row[2]);
			if (row[3] != null)
				iep(id, (String) row[3], (String) row[4]);
		}
		// the staggered tiles' first child has a picture twice as wide as it is high
		server.getStore().putRow("Item", row(221, "ImageUrl", png("wide.png", 8, 4, 0x00ff00)));
		// the grid's trailing footer item links to the grid's second child
		item(215, "Footer", "Footer", "<p>See <a href=\"internal://" + betaLinks[1] + "\">Beta</a></p>", 210, 0, "/");
		// keyword group 250 lists the items with its keyword instead of its children
		keyword(90, "Birds", 212, 222);
		// FilterKeywords names keyword 90, which is attached to items 212 and 222. Menu 250
		// therefore lists Beta 210 and Beta 220 rather than its own children.
		iep(250, "FilterKeywords", "Birds");
		startApp();

		for (Object[] row : LISTS) {
			int id = (Integer) row[0];
			Intent intent = intentFor(id);
			// The intent's component names the activity this menu type routes to, compared with
			// column five of the row.
			assertEquals("screen of " + id, ((Class<?>) row[5]).getName(), intent.getComponent().getClassName());
			Activity menu = launch(intent);
			AbsListView list = (AbsListView) menu.findViewById((Integer) row[6]);
			// For 250 the expected rows come from the keyword, in the order Beta 210 then Beta
			// 220.
			String first = id == 250 ? "Beta 210" : "Alpha " + id;
			String second = id == 250 ? "Beta 220" : "Beta " + id;
			waitFor(() -> list.getAdapter() != null && rows(list).size() > 0);
			assertEquals("rows of " + id, Arrays.asList(first, second), rows(list));

			// Counts adapter entries that are not rows, such as header views. Adding it makes
			// clickRow hit the second row; with one header the click goes to adapter position 2.
			int headers = list.getAdapter().getCount() - rows(list).size();
			clickRow(list, headers + 1);
			Intent opened = nextStarted(menu);
			assertEquals(PageActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(second, opened.getStringExtra("Name"));

			if (id == 220) {
				// laid out again once its picture is in, and on a new visit, the tile keeps the picture's shape
				for (int visit = 0; visit < 2; visit++) {
					// Visit 0 reuses the screen already open, and visit 1 launches a fresh one.
					// The shape must hold on both.
					Activity tiles = visit == 0 ? menu : launch(intent);
					// Layout runs on each poll so the tile's size reflects the picture once it
					// arrives. The 8 by 4 picture needs height equal to width / 2, for example
					// width 200 and height 100.
					waitFor(() -> {
						layout(tiles);
						ImageView picture = (ImageView) tiles.findViewById(R.id.tileBackgroundImage);
						return picture != null && picture.getWidth() > 0 && picture.getHeight() == picture.getWidth() / 2;
					});
				}
			}
			if (id == 210) {
				WebView footer = (WebView) menu.findViewById(R.id.footer);
				assertTrue(shadowOf(footer).getLastLoadDataWithBaseURL().data.contains("See <a"));
				shadowOf(footer).getWebViewClient().shouldOverrideUrlLoading(footer, "internal://" + betaLinks[1]);
				assertEquals("Beta 210", nextStarted(menu).getStringExtra("Name"));
			}
		}
	}

	@Test
	public void rotatingImageAccordionAndToggleMenusShowAndOpenTheirChildren() throws Exception {
		item(300, "Spin", "Menu", "", 1, 0, "/");
		item(301, "Parrots", "Page", "<p>p</p>", 300, 0, "/");
		int snakes = item(302, "Snakes", "Page", "<p>s</p>", 300, 0, "/");
		// These rows give children 301 and 302 pictures through ImageUrl.
		server.getStore().putRow("Item", row(301, "ImageUrl", png("parrot.png", 8, 8, 0x00ff00)));
		server.getStore().putRow("Item", row(302, "ImageUrl", png("snake.png", 8, 8, 0x0000ff)));
		iep(300, "menutype", "rotatingimage");
		iep(300, "icondisplaytype", "icontext");
		// Two seconds matches the idleFor below, which moves the pager from slide 0 to slide 1.
		iep(300, "imagerotationseconds", "2");
		// There are two applink slides. The first navigates to Snakes and the second has an empty
		// navigationUrl, so the pager holds two pages.
		iep(300, "rotatingimagemenuconfiguration", "{\"items\":[{\"type\":\"applink\",\"data\":\"" + png("slide.png", 8, 8, 0xff0000)
				+ "\",\"navigationUrl\":\"internal://" + snakes + "\"},{\"type\":\"applink\",\"data\":\"" + png("slide2.png", 8, 8, 0xffff00) + "\",\"navigationUrl\":\"\"}]}");

		item(310, "Zones", "Menu", "", 1, 0, "/");
		item(311, "Birds", "Menu", "", 310, 0, "/");
		item(312, "Parrot House", "Page", "<p>p</p>", 311, 0, "/");
		item(313, "Reptiles", "Menu", "", 310, 0, "/");
		item(314, "Snake Pit", "Page", "<p>s</p>", 313, 0, "/");
		iep(310, "menutype", "accordion");

		item(320, "Visit", "Menu", "", 1, 0, "/");
		item(321, "Hours", "Page", "<p>Open at ten</p>", 320, 0, "/");
		item(322, "Prices", "Page", "<p>Ten dollars</p>", 320, 0, "/");
		iep(320, "menutype", "toggle");
		startApp();

		// rotating image menu: slides that rotate and open their item, a labelled button per child
		RotatingImageMenuActivity spin = launch(intentFor(300));
		// Waiting for button1's listener means both child buttons are wired before they are read
		// and clicked.
		waitFor(() -> spin.findViewById(R.id.button1).hasOnClickListeners());
		assertEquals("Parrots", ((TextView) spin.findViewById(R.id.btn_label0)).getText().toString());
		assertEquals("Snakes", ((TextView) spin.findViewById(R.id.btn_label1)).getText().toString());
		spin.findViewById(R.id.button0).performClick();
		assertEquals("Parrots", nextStarted(spin).getStringExtra("Name"));
		ViewPager slides = (ViewPager) spin.findViewById(R.id.view_pager);
		assertEquals(2, slides.getAdapter().getCount());
		assertEquals(0, slides.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, slides.getCurrentItem());
		// Setting the pager back to slide 0 without animation and laying out again places that
		// slide's image at child 0, so its tap opens Snakes.
		slides.setCurrentItem(0, false);
		layout(spin);
		slides.getChildAt(0).findViewById(R.id.image).performClick();
		assertEquals("Snakes", nextStarted(spin).getStringExtra("Name"));

		// accordion: groups are the children, a group opens onto its own children
		AccordionMenuActivity zones = launch(intentFor(310));
		ExpandableListView groups = (ExpandableListView) zones.findViewById(android.R.id.list);
		waitFor(() -> groups.getAdapter() != null && rows(groups).size() > 0);
		assertEquals(Arrays.asList("Birds", "Reptiles"), rows(groups));
		// Clicking group position 1 expands Reptiles. After the one-second idle, its child Snake
		// Pit appears at position 2.
		clickRow(groups, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("Birds", "Reptiles", "Snake Pit"), rows(groups));
		clickRow(groups, 2);
		assertEquals("Snake Pit", nextStarted(zones).getStringExtra("Name"));

		// toggle menu: a tab and a page for each child page
		ToggleMenuActivity visit = launch(intentFor(320));
		// One action bar tab is made per child page; waiting for two means both tabs exist before
		// they are read.
		waitFor(() -> visit.getActionBar().getTabCount() == 2);
		assertEquals("Hours", visit.getActionBar().getTabAt(0).getText());
		assertEquals("Prices", visit.getActionBar().getTabAt(1).getText());
		ViewPager pages = (ViewPager) visit.findViewById(R.id.toggle_pager);
		// Selecting tab 1 moves the pager to index 1, and the adapter's fragment there carries the
		// child's Name argument.
		visit.getActionBar().selectTab(visit.getActionBar().getTabAt(1));
		assertEquals(1, pages.getCurrentItem());
		Fragment page = ((FragmentPagerAdapter) pages.getAdapter()).getItem(1);
		assertEquals("Prices", page.getArguments().getString("Name"));
	}

	@Test
	public void accordionIndicatorImagesMarkItsGroupsAndArriveHarmlesslyAfterTheScreenIsLeft() throws Exception {
		// Both menus are accordions with indicator images. Menu 330 stays open to see its images
		// arrive, and menu 340 is torn down first.
		item(330, "Zones", "Menu", "", 1, 0, "/");
		item(331, "Birds", "Menu", "", 330, 0, "/");
		item(332, "Parrot House", "Page", "<p>p</p>", 331, 0, "/");
		iep(330, "menutype", "accordion");
		iep(330, "MenuCollapsedIndicator", png("closed.png", 8, 8, 0xff0000));
		iep(330, "MenuExpandedIndicator", png("open.png", 8, 8, 0x00ff00));
		item(340, "Trails", "Menu", "", 1, 0, "/");
		item(341, "Ridge", "Menu", "", 340, 0, "/");
		item(342, "Ridge Trail", "Page", "<p>r</p>", 341, 0, "/");
		iep(340, "menutype", "accordion");
		iep(340, "MenuCollapsedIndicator", png("trail-closed.png", 8, 8, 0xff00ff));
		iep(340, "MenuExpandedIndicator", png("trail-open.png", 8, 8, 0x00ffff));
		startApp();

		AccordionMenuActivity zones = launch(intentFor(330));
		ExpandableListView groups = (ExpandableListView) zones.findViewById(android.R.id.list);
		// mGroupIndicator is ExpandableListView's own indicator field. It becoming a
		// StateListDrawable shows the images were applied as a state list.
		waitFor(() -> ReflectionHelpers.getField(groups, "mGroupIndicator") instanceof StateListDrawable);

		// the screen is left before its indicator images arrive
		ActivityController<AccordionMenuActivity> left = Robolectric.buildActivity(AccordionMenuActivity.class, intentFor(340)).setup();
		ExpandableListView leftGroups = (ExpandableListView) left.get().findViewById(android.R.id.list);
		waitFor(() -> leftGroups.getAdapter() != null);
		// Pausing, stopping and destroying right after the adapter appears ends the screen while
		// its image loads may still be running.
		left.pause().stop().destroy();
		// Eight rounds of 125 ms, one second in all, let late image callbacks run on the main
		// looper. The test passes only if none of them throws.
		for (int wait = 0; wait < 8; wait++) {
			Thread.sleep(125);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Builds a store row with Id first and the single field second; LinkedHashMap keeps that
	 * insertion order.
	 */
	private static Map<String, Object> row(int id, String field, Object value) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("Id", id);
		row.put(field, value);
		return row;
	}
}
