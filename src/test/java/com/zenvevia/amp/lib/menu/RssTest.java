/*
 * Robolectric tests for RssFeed items, whose feed XML is served by the test server.
 * LocalRssMenuActivity lists one row per article with its title, plain-text description and
 * formatted date. A tapped row opens LocalRssActivity with the full HTML and with Full article and
 * Share buttons. The first test also shows that a resume refetches the feed through the AsyncTask
 * executor rather than on the calling thread. The second shows that a Header child shifts click
 * positions by one.
 */
package com.zenvevia.amp.lib.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.rss.LocalRssActivity;
import com.zenvevia.amp.lib.rss.LocalRssFragment;
import com.zenvevia.amp.lib.rss.LocalRssMenuActivity;
import com.zenvevia.amp.lib.web.UrlActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class RssTest extends MenuTestSupport {

	@Test
	public void feedListsItsArticlesAndAnArticleOpensInFullAndShares() throws Exception {
		// Dates are formatted in the default time zone. Fixing it to GMT makes the 10:30 GMT
		// pubDate show as 10:30 AM.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		String cub = png("cub.png", 8, 8, 0xcc8844);
		// The first article's description is HTML escaped into the XML and comes with an enclosure
		// image. The second has plain text and no image.
		String feed = page("news.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Park news</title>"
				+ "<item><title>A lion cub is born</title><link>http://127.0.0.1:1/news/cub</link>"
				+ "<description>&lt;p&gt;Meet &lt;b&gt;Kito&lt;/b&gt;, our new cub.&lt;/p&gt;</description>"
				+ "<pubDate>Mon, 14 Dec 2026 10:30:00 GMT</pubDate><enclosure url=\"" + cub + "\" type=\"image/png\"/></item>"
				+ "<item><title>Night safari returns</title><link>http://127.0.0.1:1/news/safari</link>"
				+ "<description>Tours start at dusk.</description><pubDate>Sun, 13 Dec 2026 18:00:00 GMT</pubDate></item>"
				+ "</channel></rss>");
		item(500, "News", "RssFeed", feed, 1, 0, "/");
		startApp();

		Intent intent = intentFor(500);
		assertEquals(LocalRssMenuActivity.class.getName(), intent.getComponent().getClassName());
		// The controller is kept so the screen can be paused and resumed at the end.
		ActivityController<LocalRssMenuActivity> controller = Robolectric.buildActivity(LocalRssMenuActivity.class, intent).setup();
		LocalRssMenuActivity news = controller.get();
		ListView list = (ListView) news.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && rows(list).size() == 2);
		assertEquals(Arrays.asList("A lion cub is born", "Night safari returns"), rows(list));
		int headers = list.getHeaderViewsCount();
		// getView at position headers builds the first article's row. texts shows its description
		// with the markup removed.
		View row = list.getAdapter().getView(headers, null, list);
		assertEquals(Arrays.asList("A lion cub is born", "Meet Kito, our new cub.", "Dec 14 2026 10:30 AM"), texts(row));
		waitFor(() -> server.getRequests().contains("GET /pages/cub.png"));

		clickRow(list, headers);
		Intent open = nextStarted(news);
		assertEquals(LocalRssActivity.class.getName(), open.getComponent().getClassName());
		LocalRssActivity article = launch(open);
		waitFor(() -> ((ViewGroup) article.findViewById(R.id.interaction_bar)).getChildCount() >= 2);
		assertTrue(texts(article).contains("A lion cub is born"));
		WebView web = (WebView) article.findViewById(R.id.webview);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// The article screen gets the unescaped description, so <b>Kito</b> survives as markup.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<b>Kito</b>"));

		ViewGroup bar = (ViewGroup) article.findViewById(R.id.interaction_bar);
		button(bar, "Full article").performClick();
		Intent full = shadowOf(article).getNextStartedActivity();
		assertEquals(UrlActivity.class.getName(), full.getComponent().getClassName());
		// Full article opens UrlActivity with the article link as its Content extra.
		assertEquals("http://127.0.0.1:1/news/cub", full.getStringExtra("Content"));
		button(bar, "Share").performClick();
		Intent share = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("A lion cub is born", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://127.0.0.1:1/news/cub", share.getStringExtra(Intent.EXTRA_TEXT));

		// a resume fetches the feed again in the background, not on the UI thread
		List<Runnable> background = new ArrayList<Runnable>();
		// Captured tasks are only queued, so the count of feed requests must stay the same until
		// the queued task is run by hand.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		int fetches = Collections.frequency(server.getRequests(), "GET /pages/news.xml");
		controller.pause().resume();
		assertEquals(fetches, Collections.frequency(server.getRequests(), "GET /pages/news.xml"));
		// The resume queues exactly one background task.
		assertEquals(1, background.size());
		background.get(0).run();
		// Running that task fetches the feed once more, and the list still shows two rows.
		waitFor(() -> Collections.frequency(server.getRequests(), "GET /pages/news.xml") == fetches + 1 && rows(list).size() == 2);
	}

	@Test
	public void articleUnderAFeedHeaderOpensTheArticleTapped() throws Exception {
		String feed = page("events.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Events</title>"
				+ "<item><title>Zoo lights</title><link>http://127.0.0.1:1/e/lights</link><description>Evenings</description></item>"
				+ "<item><title>Keeper chat</title><link>http://127.0.0.1:1/e/chat</link><description>Daily</description></item>"
				+ "</channel></rss>");
		item(510, "Events feed", "RssFeed", feed, 1, 0, "/");
		item(511, "Events banner", "Header", "<p>What is on</p>", 510, 0, "/");
		startApp();

		LocalRssMenuActivity events = launch(intentFor(510));
		ListView list = (ListView) events.findViewById(android.R.id.list);
		// Waiting for the header too means click positions include it, so position 1 is the first
		// article.
		waitFor(() -> list.getAdapter() != null && rows(list).size() == 2 && list.getHeaderViewsCount() == 1);
		clickRow(list, 1);
		// RSS_TITLE_ARG carries the tapped article's title, so position 2 must yield the second
		// article.
		assertEquals("Zoo lights", nextStarted(events).getStringExtra(LocalRssFragment.RSS_TITLE_ARG));
		clickRow(list, 2);
		assertEquals("Keeper chat", nextStarted(events).getStringExtra(LocalRssFragment.RSS_TITLE_ARG));
	}
}
