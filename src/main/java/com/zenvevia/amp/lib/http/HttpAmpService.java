/*
 * Wraps one HttpURLConnection per instance. The connection is opened on first use and reused by
 * every later call, so each instance serves a single request. GET paths go through getStream,
 * which sets the timeout and the Accept header, records the status and length, and turns timeouts
 * and failures into exceptions that the public getters map to null or -1. POST paths go through
 * sendRequestOnly, which writes the body and records the status that post, getJsonForPost and
 * getResponseStream then read.
 */
package com.zenvevia.amp.lib.http;

import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP exchange with a server: a GET read as JSON, or a POST of a JSON body. Objects are written and
 * read with Gson's UPPER_CAMEL_CASE naming unless a parser is given.
 */
public class HttpAmpService {

	private static final String TAG = "HttpAmpService";
	private static final int TIMEOUT_MS = 30000;
	private static final int SHORT_TIMEOUT_MS = 10000;

	private final String url;
	private HttpURLConnection connection;
	/**
	 * -1 means there is no answer yet or the last send failed; isSuccess is false for it.
	 */
	private int responseStatus = -1;
	private int contentLength = -1;

	public HttpAmpService(String url) {
		this.url = url;
	}

	/** The connection to the URL, opened on first use; null when the URL can't be opened. */
	public HttpURLConnection getConnection() {
		if (connection == null) {
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
			} catch (IOException e) {
				Log.e(TAG, "can't open " + url, e);
			}
		}
		return connection;
	}

	public JsonReader getReader() throws ConnectTimeoutException {
		return new JsonReader(new InputStreamReader(getStream(TIMEOUT_MS), StandardCharsets.UTF_8));
	}

	public JsonReader getReaderWithTimeout() throws ConnectTimeoutException {
		return new JsonReader(new InputStreamReader(getStream(SHORT_TIMEOUT_MS), StandardCharsets.UTF_8));
	}

	/**
	 * GETs the URL. A timeout ends in ConnectTimeoutException; an unreachable server or an error status in a
	 * RuntimeException.
	 */
	private InputStream getStream(int timeout) throws ConnectTimeoutException {
		HttpURLConnection conn = getConnection();
		if (conn == null)
			throw new IllegalStateException("can't open " + url);
		try {
			// Only the connect timeout changes here; the read timeout stays at the 30 seconds set
			// when the connection was opened, so getReaderWithTimeout shortens only the wait to
			// connect.
			conn.setConnectTimeout(timeout);
			conn.setRequestProperty("Accept", "application/json");
			// getResponseCode sends the request and waits for the headers, so timeouts show up
			// here rather than while reading the body.
			responseStatus = conn.getResponseCode();
			contentLength = conn.getContentLength();
		} catch (SocketTimeoutException e) {
			throw new ConnectTimeoutException("timeout on " + url);
		} catch (IOException e) {
			Log.d(TAG, "no answer from " + url + ": " + e);
			throw new IllegalStateException("no answer from " + url, e);
		}
		// The status is checked before getInputStream so an error body is never parsed as JSON;
		// for example, a 404 becomes an IllegalStateException with "status 404 from" and the URL.
		if (!isSuccess())
			throw new IllegalStateException("status " + responseStatus + " from " + url);
		try {
			return conn.getInputStream();
		} catch (IOException e) {
			throw new IllegalStateException("can't read " + url, e);
		}
	}

	public <T> T getJsonForGet(Class<T> type) {
		return getJsonForGet(type, createGson());
	}

	/** @return the answer parsed with the given parser, or null when the server gave none */
	public <T> T getJsonForGet(Class<T> type, Gson parser) {
		// getReader's timeout and status exceptions are caught and logged here, so callers get
		// null instead of an exception.
		try {
			return parser.fromJson(getReader(), type);
		} catch (ConnectTimeoutException e) {
			Log.d(TAG, "GET failed: " + e.getMessage());
		} catch (IllegalStateException e) {
			Log.d(TAG, "GET failed: " + e.getMessage());
		}
		return null;
	}

	/** GETs the URL and returns its body, or null on failure. */
	public String get() {
		try {
			return readAll(getStream(TIMEOUT_MS));
		} catch (IOException e) {
			Log.d(TAG, "GET failed: " + e.getMessage());
		} catch (IllegalStateException e) {
			Log.d(TAG, "GET failed: " + e.getMessage());
		}
		return null;
	}

	/** GETs the URL and reads its body as an integer; -1 on failure. */
	public int getInteger() {
		String body = get();
		try {
			// Quotes and surrounding whitespace are removed so a JSON-encoded number also parses;
			// for example, a body of "42" in quotes followed by a newline gives 42. A non-numeric
			// body gives -1, the same value as a failed request.
			return body == null ? -1 : Integer.parseInt(body.trim().replace("\"", ""));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** POSTs the object as JSON; the status is then in getResponseStatus(). */
	public void sendRequestOnly(Object body) {
		sendRequestOnly(body, "application/json");
	}

	/**
	 * Sends the request without reading the answer: a GET when body is null, else a POST of body (a String as
	 * it is, any other object as JSON). The answer can then be read with getResponseStream().
	 */
	public void sendRequestOnly(Object body, String contentType) {
		HttpURLConnection conn = getConnection();
		if (conn == null)
			return;
		try {
			if (body != null) {
				// A String body is sent unchanged, so JSON text a caller already holds is not
				// encoded a second time as a JSON string.
				String text = body instanceof String ? (String) body : createGson().toJson(body);
				byte[] bytes = text.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", contentType);
				// Fixed-length streaming sends the encoded byte count as Content-Length and avoids
				// buffering the body; it has to be set before getOutputStream.
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			}
			// For a GET this is where the request goes out; for a POST it waits for the answer
			// after the body has been written.
			responseStatus = conn.getResponseCode();
			contentLength = conn.getContentLength();
		} catch (IOException e) {
			Log.d(TAG, "request to " + url + " failed: " + e);
			// Setting -1 again makes isSuccess false and makes getResponseStream return an empty
			// stream.
			responseStatus = -1;
		}
	}

	/** POSTs the body as JSON and returns the status code. */
	public int post(String body) {
		sendRequestOnly(body, "application/json");
		return responseStatus;
	}

	/** POSTs the JSON text and returns the JSON answer, or null. */
	public JSONObject getJsonForPost(String json) {
		sendRequestOnly(json, "application/json");
		// A failed send and a non-2xx status both end here in null, so the caller cannot tell them
		// apart.
		if (!isSuccess())
			return null;
		try {
			String answer = readAll(connection.getInputStream());
			// An answer that is empty or only whitespace gives an empty JSONObject instead of
			// null, so a success with no body still reads as an object.
			return answer.trim().length() == 0 ? new JSONObject() : new JSONObject(answer);
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			Log.d(TAG, "answer is not a JSON object: " + e);
			return null;
		}
	}

	/** The body of the answer to the request sent; an empty stream when there is none. */
	public InputStream getResponseStream() throws IOException {
		// Before any answer, or after a failed send, there is nothing to read, so an empty stream
		// is returned as the body.
		if (connection == null || responseStatus < 0)
			return new ByteArrayInputStream(new byte[0]);
		if (isSuccess())
			return connection.getInputStream();
		// For an error status the body comes from getErrorStream, which can be null when the
		// server sent no body.
		InputStream error = connection.getErrorStream();
		return error != null ? error : new ByteArrayInputStream(new byte[0]);
	}

	public int getContentLength() {
		return contentLength;
	}

	public int getResponseStatus() {
		return responseStatus;
	}

	public int getStatusCode() {
		return responseStatus;
	}

	public boolean isSuccess() {
		return responseStatus >= 200 && responseStatus < 300;
	}

	private static Gson createGson() {
		return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
	}

	static String readAll(InputStream in) throws IOException {
		// Collects the whole body in memory and decodes it as UTF-8 only at the end, so a
		// multi-byte character split across two reads still decodes correctly.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
