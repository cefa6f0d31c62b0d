/*
 * Fetches a URL's body as text with 30-second connect and read timeouts, and treats any status
 * outside 200-299 as an error.
 */
package com.zenvevia.amp.lib.http;

import org.apache.http.client.ClientProtocolException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain text GETs.
 */
public class HttpClientHelper {

	/** @return the body of the page at url; an error status throws ClientProtocolException */
	public static String callHttpGET(String url) throws ClientProtocolException, IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		int status = connection.getResponseCode();
		if (status < 200 || status >= 300)
			throw new ClientProtocolException("status " + status + " from " + url);
		// Reuses HttpAmpService.readAll, so the body is decoded as UTF-8 and the stream is closed
		// after it is read.
		return HttpAmpService.readAll(connection.getInputStream());
	}
}
