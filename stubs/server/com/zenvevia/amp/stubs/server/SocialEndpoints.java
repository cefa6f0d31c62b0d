// Replacement for the app's survey, form, sponsor-analytics and member services, for the local
// content server: register(server) adds their routes. Everything received is kept in memory;
// GET /social/received answers all of it as JSON.
package com.zenvevia.amp.stubs.server;

import com.zenvevia.amp.stubs.server.ContentServer.Answer;
import com.zenvevia.amp.stubs.server.ContentServer.Request;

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

	/** Adds the routes; what an earlier server received is forgotten. */
	public static synchronized void register(ContentServer server) {
		surveySessions.clear();
		surveyAnswers.clear();
		formSubmissions.clear();
		sponsorEvents.clear();
		members.clear();
		server.route("*", "/survey\\.svc/surveys/submit/.*", SocialEndpoints::handleSurvey);
		server.route("*", "/userdatacollection\\.svc/appid/.*", SocialEndpoints::handleForm);
		server.route("*", "/sponsorservice\\.svc/submit.*", SocialEndpoints::handleSponsorSubmit);
		server.route("*", "/memberservice\\.svc/.*", SocialEndpoints::handleMember);
		server.route("*", "/social/received.*", r -> answer(200, received()));
	}

	/** GET .../submit/{surveyId}/start and GET .../submit/session/{sessionId}/{answerId}. */
	private static synchronized Answer handleSurvey(Request r) {
		String[] parts = r.tail("/Survey.svc/surveys/submit/");
		try {
			if (parts.length == 2 && parts[1].equals("start")) {
				int sessionId = surveySessions.size() + 1;
				surveySessions.put(sessionId, Integer.parseInt(parts[0]));
				return answer(200, String.valueOf(sessionId));
			}
			if (parts.length == 3 && parts[0].equals("session")) {
				int sessionId = Integer.parseInt(parts[1]);
				Integer surveyId = surveySessions.get(sessionId);
				if (surveyId == null) {
					return answer(404, "{\"Success\":false}");
				}
				surveyAnswers.add(new int[] { sessionId, surveyId, Integer.parseInt(parts[2]) });
				return answer(200, "{\"Success\":true}");
			}
		} catch (NumberFormatException e) {
			// answered as not found below
		}
		return answer(404, "{\"Success\":false}");
	}

	/** POST .../appid/{appDomainId}/user/{deviceId}/{formId} with the form's JSON. */
	private static synchronized Answer handleForm(Request r) {
		String[] parts = r.tail("/UserDataCollection.svc/appid/");
		String body = r.body;
		if (!r.method.equals("POST") || parts.length != 4 || !parts[1].equals("user") || body.trim().length() == 0) {
			return answer(400, "{\"Success\":false}");
		}
		formSubmissions.add(new String[] { parts[0], parts[2], parts[3], body });
		return answer(200, "{\"Success\":true}");
	}

	/** POST a JSON array of sponsor events. */
	private static synchronized Answer handleSponsorSubmit(Request r) {
		String body = r.body;
		Matcher m = OBJECT.matcher(body);
		List<String[]> events = new ArrayList<String[]>();
		while (m.find()) {
			String obj = m.group();
			String sponsorId = Json.field(obj, "SponsorId");
			String action = Json.field(obj, "SponsorActionName");
			if (sponsorId == null || action == null) {
				return answer(400, "{\"Success\":false}");
			}
			events.add(new String[] { sponsorId, action, Json.field(obj, "PlatformName"), Json.field(obj, "Submitted"), Json.field(obj, "AppDomainId") });
		}
		if (!r.method.equals("POST") || events.isEmpty()) {
			return answer(400, "{\"Success\":false}");
		}
		sponsorEvents.addAll(events);
		return answer(200, "{\"Success\":true}");
	}

	/** POST register {Username, Password, MemberName} and POST login {Username, Password}. */
	private static synchronized Answer handleMember(Request r) {
		String[] parts = r.tail("/MemberService.svc/");
		String body = r.body;
		String username = Json.field(body, "Username");
		String password = Json.field(body, "Password");
		if (!r.method.equals("POST") || parts.length != 1 || username == null || username.length() == 0 || password == null) {
			return answer(400, "{\"Success\":false}");
		}
		if (parts[0].equals("register")) {
			if (members.containsKey(username)) {
				return answer(200, "{\"Success\":false}");
			}
			String memberName = Json.field(body, "MemberName");
			String number = String.format("M%06d", members.size() + 1);
			members.put(username, new String[] { password, memberName == null ? username : memberName, number });
			return answer(200, "{\"Success\":true,\"MemberNumber\":" + Json.write(number) + "}");
		} else if (parts[0].equals("login")) {
			String[] member = members.get(username);
			if (member == null || !member[0].equals(password)) {
				return answer(200, "{\"Success\":false}");
			} else {
				return answer(200, "{\"Success\":true,\"MemberName\":" + Json.write(member[1]) + ",\"MemberNumber\":" + Json.write(member[2]) + "}");
			}
		} else {
			return answer(404, "{\"Success\":false}");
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
			sb.append(i > 0 ? "," : "").append("{\"AppDomainId\":").append(Json.write(f[0])).append(",\"DeviceId\":").append(Json.write(f[1]))
					.append(",\"FormId\":").append(Json.write(f[2])).append(",\"Body\":").append(f[3]).append("}");
		}
		sb.append("],\"SponsorEvents\":[");
		for (int i = 0; i < sponsorEvents.size(); i++) {
			String[] e = sponsorEvents.get(i);
			sb.append(i > 0 ? "," : "").append("{\"SponsorId\":").append(e[0]).append(",\"SponsorActionName\":").append(Json.write(e[1]))
					.append(",\"PlatformName\":").append(Json.write(e[2])).append(",\"Submitted\":").append(Json.write(e[3])).append(",\"AppDomainId\":").append(Json.write(e[4])).append("}");
		}
		sb.append("],\"Members\":[");
		int i = 0;
		for (Map.Entry<String, String[]> m : members.entrySet()) {
			sb.append(i++ > 0 ? "," : "").append("{\"Username\":").append(Json.write(m.getKey())).append(",\"MemberName\":").append(Json.write(m.getValue()[1]))
					.append(",\"MemberNumber\":").append(Json.write(m.getValue()[2])).append("}");
		}
		return sb.append("]}").toString();
	}

	private static Answer answer(int status, String text) {
		return Answer.text(status, "application/json", text);
	}
}
