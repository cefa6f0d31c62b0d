package com.zenvevia.amp.stubs.server;

// Replacement for the app's push, topic subscription, message history and topic RSS services and for
// the weather servers (current conditions, daily forecast, severe-weather alerts), for the local
// content server: register(server) adds their routes. Registrations, subscriptions, messages, feed
// entries, weather and alerts are kept in memory; POSTs add them, GET /schedule/received shows them.
import com.zenvevia.amp.stubs.server.ContentServer.Answer;
import com.zenvevia.amp.stubs.server.ContentServer.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ScheduleEndpoints {

	/** Push registrations: device id (UDID) -> {AppDomainId, DeviceToken, DeviceType}. */
	static final Map<String, String[]> devices = new LinkedHashMap<String, String[]>();
	/** Topic subscriptions: device id -> messaging topic ids. */
	static final Map<String, Set<String>> subscriptions = new LinkedHashMap<String, Set<String>>();
	/** Messages sent: {id, AppDomainId, message, navigatePath, dateSent, topicArn (null = broadcast), type}. */
	static final List<String[]> messages = new ArrayList<String[]>();
	/** Feed entries: feed id -> {title, link, description, pubDate}. */
	static final Map<Integer, List<String[]>> feeds = new LinkedHashMap<Integer, List<String[]>>();
	/** Weather by place: {name, lat, lon, temp °F, description, icon, then per forecast day min;max;icon}. */
	static final List<String[]> places = new ArrayList<String[]>();
	/** Alerts: {id, lat, lon, phenomena, significance, text}. */
	static final List<String[]> alerts = new ArrayList<String[]>();

	private static final double ALERT_RADIUS_DEGREES = 1.0;

	static {
		places.add(new String[] { "Lakeside", "30.83", "-83.28", "78", "clear sky", "01d",
				"61;80;01d", "63;82;02d", "64;79;10d", "60;75;03d", "58;77;01d" });
		places.add(new String[] { "Hillview", "30.44", "-84.28", "75", "few clouds", "02d",
				"60;77;02d", "62;79;03d", "65;81;10d", "63;76;04d", "57;74;01d" });
	}

	/** Adds the routes; a new server starts with no registrations, subscriptions, messages, entries or alerts. */
	public static void register(ContentServer server) {
		synchronized (ScheduleEndpoints.class) {
			devices.clear();
			subscriptions.clear();
			messages.clear();
			feeds.clear();
			alerts.clear();
		}
		server.route("*", "/content\\.svc/push/register.*", ScheduleEndpoints::handleRegister);
		server.route("*", "/messaging/api/.*", ScheduleEndpoints::handleMessaging);
		server.route("*", "/messagehistory/messaging/api/history/.*", ScheduleEndpoints::handleHistory);
		server.route("*", "/rss/.*", ScheduleEndpoints::handleRss);
		server.route("*", "/weather/data/2\\.5/.*", ScheduleEndpoints::handleWeather);
		server.route("*", "/weatheralerts/.*", ScheduleEndpoints::handleAlerts);
		server.route("*", "/schedule/received.*", r -> Answer.text(200, "application/json", received()));
	}

	/** POST {"AppDomainId","DeviceToken","DeviceType","UDID"}. */
	private static synchronized Answer handleRegister(Request r) {
		String json = r.body;
		String udid = Json.field(json, "UDID");
		String token = Json.field(json, "DeviceToken");
		if (!"POST".equals(r.method) || udid == null || token == null) {
			return Answer.text(400, "application/json", "{\"Success\":false}");
		}
		devices.put(udid, new String[] { Json.field(json, "AppDomainId"), token, Json.field(json, "DeviceType") });
		return Answer.text(200, "application/json", "{\"Success\":true,\"DeviceId\":" + Json.write(udid) + "}");
	}

	/**
	 * POST topic/subscribe and topic/unsubscribe {"AppDomainId","DeviceId","MessagingTopicId"};
	 * POST send {"AppDomainId","Message","NavigatePath","MessagingTopicId" (none = broadcast)} stores a
	 * message and answers it with the tokens of the devices it is for.
	 */
	private static synchronized Answer handleMessaging(Request r) {
		String action = r.sentPath.substring("/messaging/api/".length());
		String json = r.body;
		if (!"POST".equals(r.method)) {
			return Answer.text(405, "application/json", "{\"Success\":false}");
		}
		String topic = Json.field(json, "MessagingTopicId");
		if (action.equals("topic/subscribe") || action.equals("topic/unsubscribe")) {
			String device = Json.field(json, "DeviceId");
			if (device == null || topic == null) {
				return Answer.text(400, "application/json", "{\"Success\":false}");
			}
			if (!subscriptions.containsKey(device)) {
				subscriptions.put(device, new LinkedHashSet<String>());
			}
			if (action.equals("topic/subscribe")) {
				subscriptions.get(device).add(topic);
			} else {
				subscriptions.get(device).remove(topic);
			}
			return Answer.text(200, "application/json", "{\"Success\":true}");
		} else if (action.equals("send")) {
			String text = Json.field(json, "Message");
			if (text == null) {
				return Answer.text(400, "application/json", "{\"Success\":false}");
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			String id = String.valueOf(messages.size() + 1);
			messages.add(new String[] { id, Json.field(json, "AppDomainId"), text, Json.field(json, "NavigatePath"), format.format(new Date()), topic, "gcm" });
			StringBuilder tokens = new StringBuilder();
			for (Map.Entry<String, String[]> device : devices.entrySet()) {
				Set<String> topics = subscriptions.get(device.getKey());
				if (topic == null || (topics != null && topics.contains(topic))) {
					tokens.append(tokens.length() > 0 ? "," : "").append(Json.write(device.getValue()[1]));
				}
			}
			return Answer.text(200, "application/json", "{\"Success\":true,\"MessageId\":" + Json.write(id) + ",\"DeviceTokens\":[" + tokens + "]}");
		} else {
			return Answer.text(404, "application/json", "{\"Success\":false}");
		}
	}

	/**
	 * GET {appDomain}/broadcast/gcm/0 or {appDomain}/customtopic/{name}/0: the messages of the broadcast or of
	 * the topic whose id ends in "customtopics-{name}", newest first.
	 */
	private static synchronized Answer handleHistory(Request r) {
		String[] parts = r.tail("/messagehistory/messaging/api/history/");
		if (parts.length != 4) {
			return Answer.text(404, "application/json", "{\"Messages\":[]}");
		}
		boolean broadcast = parts[1].equals("broadcast");
		StringBuilder sb = new StringBuilder();
		for (int i = messages.size() - 1; i >= 0; i--) {
			String[] m = messages.get(i);
			boolean match = broadcast ? m[5] == null : m[5] != null && parts[1].equals("customtopic") && m[5].endsWith("customtopics-" + parts[2]);
			if (match && (m[1] == null || m[1].equals(parts[0]))) {
				sb.append(sb.length() > 0 ? "," : "").append("{\"Id\":").append(Json.write(m[0])).append(",\"Message\":").append(Json.write(m[2]))
						.append(",\"NavigatePath\":").append(Json.write(m[3])).append(",\"DateSent\":").append(Json.write(m[4]))
						.append(",\"TopicArn\":").append(Json.write(m[5])).append(",\"Type\":").append(Json.write(m[6])).append("}");
			}
		}
		return Answer.text(200, "application/json", "{\"Messages\":[" + sb + "]}");
	}

	/**
	 * GET app/{appDomain}/rss/feeds/?&feedIds=1&feedIds=2&$top=20&$skip=0: an RSS document of the entries of
	 * those feeds; POST app/{appDomain}/rss/feeds/{feedId} {"Title","Link","Description"} adds an entry.
	 */
	private static synchronized Answer handleRss(Request r) {
		String[] parts = r.tail("/rss/");
		if ("POST".equals(r.method) && parts.length == 5) {
			String json = r.body;
			int feedId = Integer.parseInt(parts[4]);
			if (!feeds.containsKey(feedId)) {
				feeds.put(feedId, new ArrayList<String[]>());
			}
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			feeds.get(feedId).add(new String[] { Json.field(json, "Title"), Json.field(json, "Link"), Json.field(json, "Description"), format.format(new Date()) });
			return Answer.text(200, "application/json", "{\"Success\":true}");
		}
		Map<String, List<String>> query = r.params;
		int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top").get(0)) : 20;
		int skip = query.containsKey("$skip") ? Integer.parseInt(query.get("$skip").get(0)) : 0;
		List<String[]> entries = new ArrayList<String[]>();
		if (query.containsKey("feedids")) {
			for (String id : new LinkedHashSet<String>(query.get("feedids"))) {
				List<String[]> feed = feeds.get(Integer.parseInt(id));
				if (feed != null) {
					entries.addAll(feed);
				}
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Topics</title>");
		for (int i = skip; i < entries.size() && i < skip + top; i++) {
			String[] e = entries.get(i);
			sb.append("<item><title>").append(xml(e[0])).append("</title><link>").append(xml(e[1])).append("</link><description>")
					.append(xml(e[2])).append("</description><pubDate>").append(e[3]).append("</pubDate></item>");
		}
		return Answer.text(200, "application/rss+xml", sb.append("</channel></rss>").toString());
	}

	/**
	 * GET weather?units=imperial&lat=&lon= and forecast/daily?units=imperial&cnt=5&lat=&lon=, answered
	 * from the nearest place held; POST place {"Name","Lat","Lon","Temp","Description","Icon","Forecast":
	 * "min;max;icon,..."} adds or replaces a place.
	 */
	private static synchronized Answer handleWeather(Request r) {
		String action = r.sentPath.substring("/weather/data/2.5/".length());
		if ("POST".equals(r.method) && action.equals("place")) {
			String json = r.body;
			List<String> place = new ArrayList<String>();
			for (String name : new String[] { "Name", "Lat", "Lon", "Temp", "Description", "Icon" }) {
				place.add(Json.field(json, name));
			}
			String forecast = Json.field(json, "Forecast");
			if (forecast != null) {
				for (String day : forecast.split(",")) {
					place.add(day.trim());
				}
			}
			for (int i = places.size() - 1; i >= 0; i--) {
				if (places.get(i)[0].equals(place.get(0))) {
					places.remove(i);
				}
			}
			places.add(0, place.toArray(new String[place.size()]));
			return Answer.text(200, "application/json", "{\"Success\":true}");
		}
		// No appid parameter is read, so requests without a key are answered; OpenWeatherMap
		// rejects them with 401.
		Map<String, List<String>> query = r.params;
		String[] place = nearest(number(query, "lat"), number(query, "lon"));
		// Temperatures are Fahrenheit unless units=metric; OpenWeatherMap gives Fahrenheit only
		// for imperial and Kelvin when no units are named.
		boolean metric = query.containsKey("units") && query.get("units").get(0).equals("metric");
		if (place == null || (!action.equals("weather") && !action.equals("forecast/daily"))) {
			return Answer.text(404, "application/json", "{\"cod\":\"404\"}");
		}
		if (action.equals("weather")) {
			return Answer.text(200, "application/json", "{\"name\":" + Json.write(place[0]) + ",\"coord\":{\"lat\":" + place[1] + ",\"lon\":" + place[2]
					+ "},\"main\":{\"temp\":" + temp(place[3], metric) + "},\"weather\":[{\"description\":" + Json.write(place[4])
					+ ",\"icon\":" + Json.write(place[5]) + "}]}");
		}
		int cnt = query.containsKey("cnt") ? Integer.parseInt(query.get("cnt").get(0)) : 7;
		long day = System.currentTimeMillis() / 86400000L * 86400L + 43200L;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cnt && 6 + i < place.length; i++) {
			String[] f = place[6 + i].split(";");
			sb.append(i > 0 ? "," : "").append("{\"dt\":").append(day + i * 86400L).append(",\"temp\":{\"min\":").append(temp(f[0], metric))
					.append(",\"max\":").append(temp(f[1], metric)).append("},\"weather\":[{\"icon\":").append(Json.write(f[2])).append("}]}");
		}
		// The cnt member repeats the requested count even when the place holds fewer forecast
		// days, so it can exceed the length of the list, whereas OpenWeatherMap's cnt matches the
		// list it returns.
		return Answer.text(200, "application/json", "{\"city\":{\"name\":" + Json.write(place[0]) + "},\"cnt\":" + cnt + ",\"list\":[" + sb + "]}");
	}

	/**
	 * GET forecasts/xml/sample_products/browser_interface/ndfdXMLclient.php?...&lat=&lon=: the hazards held
	 * within ALERT_RADIUS_DEGREES of the point, each with a hazardTextURL; GET hazard/{id}: its text in a
	 * pre block; POST alerts {"Lat","Lon","Phenomena","Significance","Text"} adds an alert.
	 */
	private static synchronized Answer handleAlerts(Request r) {
		String action = r.sentPath.substring("/weatheralerts/".length());
		if ("POST".equals(r.method) && action.equals("alerts")) {
			String json = r.body;
			String id = String.valueOf(alerts.size() + 1);
			alerts.add(new String[] { id, Json.field(json, "Lat"), Json.field(json, "Lon"), Json.field(json, "Phenomena"), Json.field(json, "Significance"), Json.field(json, "Text") });
			return Answer.text(200, "application/json", "{\"Success\":true,\"Id\":" + Json.write(id) + "}");
		}
		if (action.startsWith("hazard/")) {
			for (String[] alert : alerts) {
				if (alert[0].equals(action.substring("hazard/".length()))) {
					return Answer.text(200, "text/html", "<html><body><pre>" + xml(alert[5]) + "</pre></body></html>");
				}
			}
			return Answer.text(404, "text/html", "<html><body>not found</body></html>");
		}
		if (!action.endsWith("ndfdXMLclient.php")) {
			return Answer.text(404, "text/html", "<html><body>not found</body></html>");
		}
		Map<String, List<String>> query = r.params;
		double lat = number(query, "lat");
		double lon = number(query, "lon");
		StringBuilder hazards = new StringBuilder();
		for (String[] alert : alerts) {
			if (Math.abs(Double.parseDouble(alert[1]) - lat) <= ALERT_RADIUS_DEGREES && Math.abs(Double.parseDouble(alert[2]) - lon) <= ALERT_RADIUS_DEGREES) {
				hazards.append("<hazard phenomena=\"").append(xml(alert[3])).append("\" significance=\"").append(xml(alert[4]))
						.append("\" hazardType=\"long duration\"><hazardTextURL>http://").append(r.host)
						.append("/weatheralerts/hazard/").append(alert[0]).append("</hazardTextURL></hazard>");
			}
		}
		return Answer.text(200, "text/xml", "<?xml version=\"1.0\"?><dwml version=\"1.0\"><data><location><location-key>point1</location-key><point latitude=\""
				+ lat + "\" longitude=\"" + lon + "\"/></location><parameters applicable-location=\"point1\"><hazards time-layout=\"k-p1h-n1-1\">"
				+ "<name>Watches, Warnings, and Advisories</name><hazard-conditions>" + hazards + "</hazard-conditions></hazards></parameters></data></dwml>");
	}

	private static String[] nearest(double lat, double lon) {
		String[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (String[] place : places) {
			double d = Math.pow(Double.parseDouble(place[1]) - lat, 2) + Math.pow(Double.parseDouble(place[2]) - lon, 2);
			if (d < bestDistance) {
				bestDistance = d;
				best = place;
			}
		}
		return best;
	}

	private static String temp(String fahrenheit, boolean metric) {
		double f = Double.parseDouble(fahrenheit);
		return String.valueOf(metric ? Math.round((f - 32) * 50 / 9) / 10.0 : f);
	}

	private static synchronized String received() {
		StringBuilder sb = new StringBuilder("{\"Devices\":[");
		int i = 0;
		for (Map.Entry<String, String[]> d : devices.entrySet()) {
			sb.append(i++ > 0 ? "," : "").append("{\"UDID\":").append(Json.write(d.getKey())).append(",\"AppDomainId\":").append(Json.write(d.getValue()[0]))
					.append(",\"DeviceToken\":").append(Json.write(d.getValue()[1])).append(",\"DeviceType\":").append(Json.write(d.getValue()[2])).append("}");
		}
		sb.append("],\"Subscriptions\":{");
		i = 0;
		for (Map.Entry<String, Set<String>> s : subscriptions.entrySet()) {
			sb.append(i++ > 0 ? "," : "").append(Json.write(s.getKey())).append(":[");
			int j = 0;
			for (String topic : s.getValue()) {
				sb.append(j++ > 0 ? "," : "").append(Json.write(topic));
			}
			sb.append("]");
		}
		return sb.append("},\"MessageCount\":").append(messages.size()).append("}").toString();
	}

	private static double number(Map<String, List<String>> query, String name) {
		try {
			return query.containsKey(name) ? Double.parseDouble(query.get(name).get(0)) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
