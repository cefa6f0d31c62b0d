package com.zenvevia.amp.stubs.server;

// Replacement for the app's friend finder and scoring services, for the local content server:
// register(server) adds their routes. Sessions (pins), positions and registrations are kept in
// memory.
//   GET  /friendfinder.svc/app/{appId}/session/start?name={name}  -> {"Success","ErrorMessage","Data":pin}
//   GET  /friendfinder.svc/app/{appId}/session/{pin}/end          -> {"Success","ErrorMessage","Data":pin}
//   GET  /friendfinder.svc/app/{appId}/session/{pin}/?latitude=..&longitude=..  -> the status below
//   GET  /friendfinder.svc/app/{appId}/session/{pin}/currentlocation
//        -> {"Name","Latitude","Longitude","LogTime":"/Date(ms-0000)/"}, 404 for a pin with no session
//   GET  /friendfinder.svc/app/{appId}/session/{pin}/info         -> {"IconUrl"}, 404 likewise
//   POST /scoring/api/Register  {"PushNotificationId","Email","FullName","AppId","PushType","Id"}
//        -> {"Success":true}; 400 without an Id
import com.zenvevia.amp.stubs.server.ContentServer.Answer;
import com.zenvevia.amp.stubs.server.ContentServer.Request;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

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

	public static void register(ContentServer server) {
		server.route("*", "/friendfinder\\.svc/app/.*", FriendFinderEndpoints::handleFriendFinder);
		server.route("*", "/scoring/api/register.*", FriendFinderEndpoints::handleRegister);
	}

	/** The path after the prefix is {appId}/session/{start | pin[/end | /currentlocation | /info]}. */
	private static synchronized Answer handleFriendFinder(Request r) {
		String[] parts = r.tail(FF_PREFIX);
		Map<String, String> query = r.query;
		if (parts.length < 3 || !parts[1].equals("session")) {
			return answer(404, "{}");
		}
		if (parts[2].equals("start")) {
			String name = query.get("name");
			if (name == null || name.trim().length() == 0) {
				return answer(200, sessionAnswer(false, "A name is required.", 0));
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
			return answer(200, sessionAnswer(true, null, pin));
		}
		int pin;
		try {
			pin = Integer.parseInt(parts[2]);
		} catch (NumberFormatException e) {
			return answer(404, "{}");
		}
		Session session = sessions.get(pin);
		String action = parts.length > 3 ? parts[3] : "";
		if (action.equals("end")) {
			return answer(200, session != null && sessions.remove(pin) != null
					? sessionAnswer(true, null, pin) : sessionAnswer(false, "Unknown PIN.", pin));
		} else if (session == null) {
			return answer(404, "{}");
		} else if (action.equals("info")) {
			return answer(200, "{\"IconUrl\":" + Json.write(session.iconUrl) + "}");
		} else if (action.equals("currentlocation")) {
			return answer(200, status(session));
		} else if (action.equals("") && query.containsKey("latitude") && query.containsKey("longitude")) {
			try {
				session.latitude = Double.parseDouble(query.get("latitude"));
				session.longitude = Double.parseDouble(query.get("longitude"));
			} catch (NumberFormatException e) {
				return answer(400, "{}");
			}
			session.logTime = System.currentTimeMillis();
			return answer(200, status(session));
		} else {
			return answer(404, "{}");
		}
	}

	private static synchronized Answer handleRegister(Request r) {
		if (!r.method.equals("POST")) {
			return answer(405, "{}");
		}
		String json = r.body;
		String id = field(json, "Id");
		if (id == null || id.length() == 0) {
			return answer(400, "{\"Success\":false}");
		}
		registrations.put(id, new String[] { field(json, "Email"), field(json, "FullName"), field(json, "AppId"),
				field(json, "PushNotificationId"), field(json, "PushType") });
		return answer(200, "{\"Success\":true}");
	}

	private static String sessionAnswer(boolean success, String error, int pin) {
		return "{\"Success\":" + success + ",\"ErrorMessage\":" + Json.write(error) + ",\"Data\":" + pin + "}";
	}

	private static String status(Session session) {
		return "{\"Name\":" + Json.write(session.name) + ",\"Latitude\":" + session.latitude + ",\"Longitude\":"
				+ session.longitude + ",\"LogTime\":\"/Date(" + session.logTime + "-0000)/\"}";
	}

	/** The value of a member of the JSON object, its name matched without case. */
	private static String field(String json, String name) {
		return Json.field(json, "(?i)" + name);
	}

	private static Answer answer(int status, String text) {
		return Answer.text(status, "application/json", text);
	}
}
