// Stand-in for the RSS reader library's RssReader (not served by any registry): fetches an RSS 2.0
// feed and parses its <item>s into Articles.
package com.tmm.android.rssreader.reader;

import android.util.Log;

import com.tmm.android.rssreader.util.Article;

import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RssReader {

	private static final String TAG = "RssReader";
	private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);

	/**
	 * Returns at most max articles of the feed at url, in feed order; an empty list when the feed
	 * cannot be read.
	 */
	public static List<Article> getLatestRssFeed(String url, int max) {
		List<Article> articles = new ArrayList<Article>();
		InputStream in = null;
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			in = conn.getInputStream();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			Document doc = factory.newDocumentBuilder().parse(in);
			NodeList items = doc.getElementsByTagName("item");
			for (int i = 0; i < items.getLength() && articles.size() < max; i++) {
				articles.add(toArticle((Element) items.item(i)));
			}
		} catch (Exception e) {
			Log.e(TAG, "could not read feed " + url, e);
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { }
			}
		}
		return articles;
	}

	private static Article toArticle(Element item) {
		Article a = new Article();
		a.setTitle(text(item, "title"));
		a.setDescription(text(item, "description"));
		a.setPubDate(text(item, "pubDate"));
		String link = text(item, "link");
		if (link != null) {
			try {
				a.setUrl(new URL(link.trim()));
			} catch (Exception e) {
				Log.w(TAG, "bad link " + link);
			}
		}
		String image = attr(item, "enclosure", "url");
		if (image == null) image = attr(item, "media:content", "url");
		if (image == null) image = attr(item, "media:thumbnail", "url");
		if (image == null && a.getDescription() != null) {
			Matcher m = IMG_SRC.matcher(a.getDescription());
			if (m.find()) image = m.group(1);
		}
		a.setImageUrl(image);
		return a;
	}

	private static String text(Element parent, String tag) {
		Node n = child(parent, tag);
		return n == null ? null : n.getTextContent();
	}

	private static String attr(Element parent, String tag, String name) {
		Node n = child(parent, tag);
		if (n == null) return null;
		String v = ((Element) n).getAttribute(name);
		return v.length() > 0 ? v : null;
	}

	private static Node child(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) return n;
		}
		return null;
	}
}
