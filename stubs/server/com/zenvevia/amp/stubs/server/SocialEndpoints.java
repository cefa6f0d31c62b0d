// Replacement for the app's survey, form, sponsor-analytics and member services, for the local
// content server: register(server) adds their handlers. Everything received is kept in memory;
// GET /social/received answers all of it as JSON.
package com.zenvevia.amp.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialEndpoints {

	/** Survey sessions: session id -> survey id. */
	static final Map<Integer, Integer> surveySessions = new LinkedHashMap<Integer, Integer>();
	/** Answers given: {session id, survey id, answer id}. */
	static final List<int[]> surveyAnswers = new ArrayList<int[]>();
	/** Forms submitted: {app domain id, device id, form id, JSON body}. */
	static final List<String[]> formSubmissions = new ArrayList<String[]>();
	/** Sponsor events: {SponsorId, SponsorActionName, PlatformName, Submitted, AppDomainId}. */
	static final List<String[]> sponsorEvents = new ArrayList<String[]>();
	/** Members: user name -> {password, member name, member number}. */
	static final Map<String, String[]> members = new LinkedHashMap<String, String[]>();

	private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");

	/** Adds the handlers; what an earlier server received is forgotten. */
	public static synchronized void register(HttpServer server) {
		surveySessions.clear();
		surveyAnswers.clear();
		formSubmissions.clear();
		sponsorEvents.clear();
		members.clear();
		server.createContext("/Survey.svc/surveys/submit/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handleSurvey(ex);
			}
		});
		server.createContext("/UserDataCollection.svc/appid/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handleForm(ex);
			}
		});
		server.createContext("/SponsorService.svc/submit", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handleSponsorSubmit(ex);
			}
		});
		server.createContext("/MemberService.svc/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handleMember(ex);
			}
		});
		server.createContext("/social/received", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				answer(ex, 200, received());
			}
		});
	}

	/** GET .../submit/{surveyId}/start and GET .../submit/session/{sessionId}/{answerId}. */
	private static synchronized void handleSurvey(HttpExchange ex) throws IOException {
		String[] parts = tail(ex, "/Survey.svc/surveys/submit/");
		try {
			if (parts.length == 2 && parts[1].equals("start")) {
				int sessionId = surveySessions.size() + 1;
				surveySessions.put(sessionId, Integer.parseInt(parts[0]));
				answer(ex, 200, String.valueOf(sessionId));
				return;
			}
			if (parts.length == 3 && parts[0].equals("session")) {
				int sessionId = Integer.parseInt(parts[1]);
				Integer surveyId = surveySessions.get(sessionId);
				if (surveyId == null) {
					answer(ex, 404, "{\"Success\":false}");
					return;
				}
				surveyAnswers.add(new int[] { sessionId, surveyId, Integer.parseInt(parts[2]) });
				answer(ex, 200, "{\"Success\":true}");
				return;
			}
		} catch (NumberFormatException e) {
			// answered as not found below
		}
		answer(ex, 404, "{\"Success\":false}");
	}

	/** POST .../appid/{appDomainId}/user/{deviceId}/{formId} with the form's JSON. */
	private static synchronized void handleForm(HttpExchange ex) throws IOException {
		String[] parts = tail(ex, "/UserDataCollection.svc/appid/");
		String body = body(ex);
		if (!ex.getRequestMethod().equals("POST") || parts.length != 4 || !parts[1].equals("user") || body.trim().length() == 0) {
			answer(ex, 400, "{\"Success\":false}");
			return;
		}
		formSubmissions.add(new String[] { parts[0], parts[2], parts[3], body });
		answer(ex, 200, "{\"Success\":true}");
	}

	/** POST a JSON array of sponsor events. */
	private static synchronized void handleSponsorSubmit(HttpExchange ex) throws IOException {
		String body = body(ex);
		Matcher m = OBJECT.matcher(body);
		List<String[]> events = new ArrayList<String[]>();
		while (m.find()) {
			String obj = m.group();
			String sponsorId = field(obj, "SponsorId");
			String action = field(obj, "SponsorActionName");
			if (sponsorId == null || action == null) {
				answer(ex, 400, "{\"Success\":false}");
				return;
			}
			events.add(new String[] { sponsorId, action, field(obj, "PlatformName"), field(obj, "Submitted"), field(obj, "AppDomainId") });
		}
		if (!ex.getRequestMethod().equals("POST") || events.isEmpty()) {
			answer(ex, 400, "{\"Success\":false}");
			return;
		}
		sponsorEvents.addAll(events);
		answer(ex, 200, "{\"Success\":true}");
	}

	/** POST register {Username, Password, MemberName} and POST login {Username, Password}. */
	private static synchronized void handleMember(HttpExchange ex) throws IOException {
		String[] parts = tail(ex, "/MemberService.svc/");
		String body = body(ex);
		String username = field(body, "Username");
		String password = field(body, "Password");
		if (!ex.getRequestMethod().equals("POST") || parts.length != 1 || username == null || username.length() == 0 || password == null) {
			answer(ex, 400, "{\"Success\":false}");
			return;
		}
		if (parts[0].equals("register")) {
			if (members.containsKey(username)) {
				answer(ex, 200, "{\"Success\":false}");
				return;
			}
			String memberName = field(body, "MemberName");
			String number = String.format("M%06d", members.size() + 1);
			members.put(username, new String[] { password, memberName == null ? username : memberName, number });
			answer(ex, 200, "{\"Success\":true,\"MemberNumber\":" + quote(number) + "}");
		} else if (parts[0].equals("login")) {
			String[] member = members.get(username);
			if (member == null || !member[0].equals(password)) {
				answer(ex, 200, "{\"Success\":false}");
			} else {
				answer(ex, 200, "{\"Success\":true,\"MemberName\":" + quote(member[1]) + ",\"MemberNumber\":" + quote(member[2]) + "}");
			}
		} else {
			answer(ex, 404, "{\"Success\":false}");
		}
	}

	private static synchronized String received() {
		StringBuilder sb = new StringBuilder("{\"SurveyAnswers\":[");
		for (int i = 0; i < surveyAnswers.size(); i++) {
			int[] a = surveyAnswers.get(i);
			sb.append(i > 0 ? "," : "").append("{\"SessionId\":").append(a[0]).append(",\"SurveyId\":").append(a[1]).append(",\"AnswerId\":").append(a[2]).append("}");
		}
		sb.append("],\"Forms\":[");
		for (int i = 0; i < formSubmissions.size(); i++) {
			String[] f = formSubmissions.get(i);
			sb.append(i > 0 ? "," : "").append("{\"AppDomainId\":").append(quote(f[0])).append(",\"DeviceId\":").append(quote(f[1]))
					.append(",\"FormId\":").append(quote(f[2])).append(",\"Body\":").append(f[3]).append("}");
		}
		sb.append("],\"SponsorEvents\":[");
		for (int i = 0; i < sponsorEvents.size(); i++) {
			String[] e = sponsorEvents.get(i);
			sb.append(i > 0 ? "," : "").append("{\"SponsorId\":").append(e[0]).append(",\"SponsorActionName\":").append(quote(e[1]))
					.append(",\"PlatformName\":").append(quote(e[2])).append(",\"Submitted\":").append(quote(e[3])).append(",\"AppDomainId\":").append(quote(e[4])).append("}");
		}
		sb.append("],\"Members\":[");
		int i = 0;
		for (Map.Entry<String, String[]> m : members.entrySet()) {
			sb.append(i++ > 0 ? "," : "").append("{\"Username\":").append(quote(m.getKey())).append(",\"MemberName\":").append(quote(m.getValue()[1]))
					.append(",\"MemberNumber\":").append(quote(m.getValue()[2])).append("}");
		}
		return sb.append("]}").toString();
	}

	/** The path segments after the prefix. */
	private static String[] tail(HttpExchange ex, String prefix) {
		String path = ex.getRequestURI().getPath();
		String rest = path.length() > prefix.length() ? path.substring(prefix.length()) : "";
		return rest.length() == 0 ? new String[0] : rest.split("/");
	}

	/** The value of a string or number member of a flat JSON object, or null. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.]+|true|false))").matcher(json);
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
