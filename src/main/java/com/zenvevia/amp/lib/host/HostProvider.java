/*
 * Builds every service URL by adding path pieces to one base URL. The base is computed again on
 * each call, so a change to the system property takes effect at once. getUrl adds the service name
 * and a trailing slash; the other getters add fixed paths to getUrl or to the base.
 */
package com.zenvevia.amp.lib.host;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;

/**
 * Gives the URLs of the servers the app talks to. They all lie under one base URL: the system property
 * amp.host.url when set, else the string resource host_url. It ends in "/".
 */
public class HostProvider {

	public static final String HOST_URL_PROPERTY = "amp.host.url";

	public String getBaseUrl() {
		String url = System.getProperty(HOST_URL_PROPERTY);
		if (url == null || url.length() == 0)
			url = LibraryApplication.context.getString(R.string.host_url);
		// The slash is added only when it is missing, so joins get exactly one slash: a base of
		// "x" becomes "x/" while "x/" is kept, and getUrl("scoring") then gives "x/scoring/".
		return url.endsWith("/") ? url : url + "/";
	}

	public boolean isProduction() {
		return LibraryApplication.context.getResources().getBoolean(R.bool.host_is_production);
	}

	/** Base of the content services (Content.svc, EventService.svc, ...) */
	public String getDataServiceUrl() {
		return getBaseUrl();
	}

	/** Base of the named service, e.g. getUrl("messagehistory") */
	public String getUrl(String servicePrefix) {
		return getBaseUrl() + servicePrefix + "/";
	}

	/** Base of the friend finder service; callers append "app/{A}/session/..." */
	public String getFFServiceUrl() {
		return getDataServiceUrl() + "friendfinder.svc/";
	}

	public String getScoringServiceUrl() {
		return getUrl("scoring");
	}

	/** Topic feed query; the caller appends "&feedIds=..." parameters */
	public String getTopicRSSUrl() {
		// The app domain id is read on each call, so the path always uses AppDomain's current
		// value.
		return getUrl("rss") + "app/" + AppDomain.getAppDomainID() + "/rss/feeds/?";
	}

	public String getTopicSubscribe() {
		return getUrl("messaging") + "api/topic/subscribe";
	}

	public String getTopicUnSubscribe() {
		return getUrl("messaging") + "api/topic/unsubscribe";
	}
}
