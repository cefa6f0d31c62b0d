package com.zenvevia.amp.stubs.server;

// Replacement for the app's friend finder and scoring services, for the local content server:
// register(server) adds their handlers. Sessions (pins), positions and registrations are kept in
// memory.
//   GET  /friendfinder.svc/app/{appId}/session/start?name={name}  -> {"Success","ErrorMessage","Data":pin}
//   GET  /friendfinder.svc/app/{appId}/session/{pin}/end          -> {"Success","ErrorMessage","Data":pin}
//   GET  /friendfinder.svc/app/{appId}/session/{pin}/?latitude=..&longitude=..  -> the status below
//   GET  /friendfinder.svc/app/{appId}/session/{pin}/currentlocation
//        -> {"Name","Latitude","Longitude","LogTime":"/Date(ms-0000)/"}, 404 for a pin with no session
//   GET  /friendfinder.svc/app/{appId}/session/{pin}/info         -> {"IconUrl"}, 404 likewise
//   POST /scoring/api/Register  {"PushNotificationId","Email","FullName","AppId","PushType","Id"}
//        -> {"Success":true}; 400 without an Id
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FriendFinderEndpoints {

	/** One friend finder session: the person who holds the pin and where they were last. */
	static class Session {
		String name;
		String iconUrl;
		double latitude;
		double longitude;
		long logTime;
	}

	/** Open sessions by pin. */
	static final Map<Integer, Session> sessions = new LinkedHashMap<Integer, Session>();
	/** Scoring registrations: registration id -> {email, full name, app id, push id, push type}. */
	static final Map<String, String[]> registrations = new LinkedHashMap<String, String[]>();

	private static final Random random = new Random();
	private static final String FF_PREFIX = "/friendfinder.svc/app/";

	public static void register(HttpServer server) {
		server.createContext(FF_PREFIX, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handleFriendFinder(ex);
			}
		});
		server.createContext("/scoring/api/Register", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handleRegister(ex);
			}
		});
	}

	/** The path after the prefix is {appId}/session/{start | pin[/end | /currentlocation | /info]}. */
	private static synchronized void handleFriendFinder(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().substring(FF_PREFIX.length()).split("/");
		Map<String, String> query = query(ex);
		if (parts.length < 3 || !parts[1].equals("session")) {
			answer(ex, 404, "{}");
			return;
		}
		if (parts[2].equals("start")) {
			String name = query.get("name");
			if (name == null || name.trim().length() == 0) {
				answer(ex, 200, sessionAnswer(false, "A name is required.", 0));
				return;
			}
			int pin;
			do {
				pin = 10000 + random.nextInt(90000);
			} while (sessions.containsKey(pin));
			Session session = new Session();
			session.name = name.trim();
			session.iconUrl = query.get("iconurl");
			session.logTime = System.currentTimeMillis();
			sessions.put(pin, session);
			answer(ex, 200, sessionAnswer(true, null, pin));
			return;
		}
		int pin;
		try {
			pin = Integer.parseInt(parts[2]);
		} catch (NumberFormatException e) {
			answer(ex, 404, "{}");
			return;
		}
		Session session = sessions.get(pin);
		String action = parts.length > 3 ? parts[3] : "";
		if (action.equals("end")) {
			answer(ex, 200, session != null && sessions.remove(pin) != null
					? sessionAnswer(true, null, pin) : sessionAnswer(false, "Unknown PIN.", pin));
		} else if (session == null) {
			answer(ex, 404, "{}");
		} else if (action.equals("info")) {
			answer(ex, 200, "{\"IconUrl\":" + quote(session.iconUrl) + "}");
		} else if (action.equals("currentlocation")) {
			answer(ex, 200, status(session));
		} else if (action.equals("") && query.containsKey("latitude") && query.containsKey("longitude")) {
			try {
				session.latitude = Double.parseDouble(query.get("latitude"));
				session.longitude = Double.parseDouble(query.get("longitude"));
			} catch (NumberFormatException e) {
				answer(ex, 400, "{}");
				return;
			}
			session.logTime = System.currentTimeMillis();
			answer(ex, 200, status(session));
		} else {
			answer(ex, 404, "{}");
		}
	}

	private static synchronized void handleRegister(HttpExchange ex) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) {
			answer(ex, 405, "{}");
			return;
		}
		String json = body(ex);
		String id = field(json, "Id");
		if (id == null || id.length() == 0) {
			answer(ex, 400, "{\"Success\":false}");
			return;
		}
		registrations.put(id, new String[] { field(json, "Email"), field(json, "FullName"), field(json, "AppId"),
				field(json, "PushNotificationId"), field(json, "PushType") });
		answer(ex, 200, "{\"Success\":true}");
	}

	private static String sessionAnswer(boolean success, String error, int pin) {
		return "{\"Success\":" + success + ",\"ErrorMessage\":" + quote(error) + ",\"Data\":" + pin + "}";
	}

	private static String status(Session session) {
		return "{\"Name\":" + quote(session.name) + ",\"Latitude\":" + session.latitude + ",\"Longitude\":"
				+ session.longitude + ",\"LogTime\":\"/Date(" + session.logTime + "-0000)/\"}";
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8").toLowerCase(),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	/** The value of a string or number member of a flat JSON object, matched without case, or null. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.]+|true|false))",
				Pattern.CASE_INSENSITIVE).matcher(json);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : m.group(3);
	}

	private static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
