package com.zenvevia.amp.stubs.server;

// Replacement for the app's push, topic subscription, message history and topic RSS services and for
// the weather servers (current conditions, daily forecast, severe-weather alerts), for the local
// content server: register(server) adds their handlers. Registrations, subscriptions, messages, feed
// entries, weather and alerts are kept in memory; POSTs add them, GET /schedule/received shows them.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	/** Adds the handlers; a new server starts with no registrations, subscriptions, messages, entries or alerts. */
	public static void register(HttpServer server) {
		synchronized (ScheduleEndpoints.class) {
			devices.clear();
			subscriptions.clear();
			messages.clear();
			feeds.clear();
			alerts.clear();
		}
		server.createContext("/content.svc/push/register", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handleRegister(ex);
			}
		});
		server.createContext("/messaging/api/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handleMessaging(ex);
			}
		});
		server.createContext("/messagehistory/messaging/api/history/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handleHistory(ex);
			}
		});
		server.createContext("/rss/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handleRss(ex);
			}
		});
		server.createContext("/weather/data/2.5/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handleWeather(ex);
			}
		});
		server.createContext("/weatheralerts/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handleAlerts(ex);
			}
		});
		server.createContext("/schedule/received", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				answer(ex, 200, "application/json", received());
			}
		});
	}

	/** POST {"AppDomainId","DeviceToken","DeviceType","UDID"}. */
	private static synchronized void handleRegister(HttpExchange ex) throws IOException {
		String json = body(ex);
		String udid = field(json, "UDID");
		String token = field(json, "DeviceToken");
		if (!"POST".equals(ex.getRequestMethod()) || udid == null || token == null) {
			answer(ex, 400, "application/json", "{\"Success\":false}");
			return;
		}
		devices.put(udid, new String[] { field(json, "AppDomainId"), token, field(json, "DeviceType") });
		answer(ex, 200, "application/json", "{\"Success\":true,\"DeviceId\":" + quote(udid) + "}");
	}

	/**
	 * POST topic/subscribe and topic/unsubscribe {"AppDomainId","DeviceId","MessagingTopicId"};
	 * POST send {"AppDomainId","Message","NavigatePath","MessagingTopicId" (none = broadcast)} stores a
	 * message and answers it with the tokens of the devices it is for.
	 */
	private static synchronized void handleMessaging(HttpExchange ex) throws IOException {
		String action = ex.getRequestURI().getPath().substring("/messaging/api/".length());
		String json = body(ex);
		if (!"POST".equals(ex.getRequestMethod())) {
			answer(ex, 405, "application/json", "{\"Success\":false}");
			return;
		}
		String topic = field(json, "MessagingTopicId");
		if (action.equals("topic/subscribe") || action.equals("topic/unsubscribe")) {
			String device = field(json, "DeviceId");
			if (device == null || topic == null) {
				answer(ex, 400, "application/json", "{\"Success\":false}");
				return;
			}
			if (!subscriptions.containsKey(device)) {
				subscriptions.put(device, new LinkedHashSet<String>());
			}
			if (action.equals("topic/subscribe")) {
				subscriptions.get(device).add(topic);
			} else {
				subscriptions.get(device).remove(topic);
			}
			answer(ex, 200, "application/json", "{\"Success\":true}");
		} else if (action.equals("send")) {
			String text = field(json, "Message");
			if (text == null) {
				answer(ex, 400, "application/json", "{\"Success\":false}");
				return;
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			String id = String.valueOf(messages.size() + 1);
			messages.add(new String[] { id, field(json, "AppDomainId"), text, field(json, "NavigatePath"), format.format(new Date()), topic, "gcm" });
			StringBuilder tokens = new StringBuilder();
			for (Map.Entry<String, String[]> device : devices.entrySet()) {
				Set<String> topics = subscriptions.get(device.getKey());
				if (topic == null || (topics != null && topics.contains(topic))) {
					tokens.append(tokens.length() > 0 ? "," : "").append(quote(device.getValue()[1]));
				}
			}
			answer(ex, 200, "application/json", "{\"Success\":true,\"MessageId\":" + quote(id) + ",\"DeviceTokens\":[" + tokens + "]}");
		} else {
			answer(ex, 404, "application/json", "{\"Success\":false}");
		}
	}

	/**
	 * GET {appDomain}/broadcast/gcm/0 or {appDomain}/customtopic/{name}/0: the messages of the broadcast or of
	 * the topic whose id ends in "customtopics-{name}", newest first.
	 */
	private static synchronized void handleHistory(HttpExchange ex) throws IOException {
		String[] parts = tail(ex, "/messagehistory/messaging/api/history/");
		if (parts.length != 4) {
			answer(ex, 404, "application/json", "{\"Messages\":[]}");
			return;
		}
		boolean broadcast = parts[1].equals("broadcast");
		StringBuilder sb = new StringBuilder();
		for (int i = messages.size() - 1; i >= 0; i--) {
			String[] m = messages.get(i);
			boolean match = broadcast ? m[5] == null : m[5] != null && parts[1].equals("customtopic") && m[5].endsWith("customtopics-" + parts[2]);
			if (match && (m[1] == null || m[1].equals(parts[0]))) {
				sb.append(sb.length() > 0 ? "," : "").append("{\"Id\":").append(quote(m[0])).append(",\"Message\":").append(quote(m[2]))
						.append(",\"NavigatePath\":").append(quote(m[3])).append(",\"DateSent\":").append(quote(m[4]))
						.append(",\"TopicArn\":").append(quote(m[5])).append(",\"Type\":").append(quote(m[6])).append("}");
			}
		}
		answer(ex, 200, "application/json", "{\"Messages\":[" + sb + "]}");
	}

	/**
	 * GET app/{appDomain}/rss/feeds/?&feedIds=1&feedIds=2&$top=20&$skip=0: an RSS document of the entries of
	 * those feeds; POST app/{appDomain}/rss/feeds/{feedId} {"Title","Link","Description"} adds an entry.
	 */
	private static synchronized void handleRss(HttpExchange ex) throws IOException {
		String[] parts = tail(ex, "/rss/");
		if ("POST".equals(ex.getRequestMethod()) && parts.length == 5) {
			String json = body(ex);
			int feedId = Integer.parseInt(parts[4]);
			if (!feeds.containsKey(feedId)) {
				feeds.put(feedId, new ArrayList<String[]>());
			}
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			feeds.get(feedId).add(new String[] { field(json, "Title"), field(json, "Link"), field(json, "Description"), format.format(new Date()) });
			answer(ex, 200, "application/json", "{\"Success\":true}");
			return;
		}
		Map<String, List<String>> query = query(ex);
		int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top").get(0)) : 20;
		int skip = query.containsKey("$skip") ? Integer.parseInt(query.get("$skip").get(0)) : 0;
		List<String[]> entries = new ArrayList<String[]>();
		if (query.containsKey("feedIds")) {
			for (String id : new LinkedHashSet<String>(query.get("feedIds"))) {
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
		answer(ex, 200, "application/rss+xml", sb.append("</channel></rss>").toString());
	}

	/**
	 * GET weather?units=imperial&lat=&lon= and forecast/daily?units=imperial&cnt=5&lat=&lon=, answered
	 * from the nearest place held; POST place {"Name","Lat","Lon","Temp","Description","Icon","Forecast":
	 * "min;max;icon,..."} adds or replaces a place.
	 */
	private static synchronized void handleWeather(HttpExchange ex) throws IOException {
		String action = ex.getRequestURI().getPath().substring("/weather/data/2.5/".length());
		if ("POST".equals(ex.getRequestMethod()) && action.equals("place")) {
			String json = body(ex);
			List<String> place = new ArrayList<String>();
			for (String name : new String[] { "Name", "Lat", "Lon", "Temp", "Description", "Icon" }) {
				place.add(field(json, name));
			}
			String forecast = field(json, "Forecast");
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
			answer(ex, 200, "application/json", "{\"Success\":true}");
			return;
		}
		Map<String, List<String>> query = query(ex);
		String[] place = nearest(number(query, "lat"), number(query, "lon"));
		boolean metric = query.containsKey("units") && query.get("units").get(0).equals("metric");
		if (place == null || (!action.equals("weather") && !action.equals("forecast/daily"))) {
			answer(ex, 404, "application/json", "{\"cod\":\"404\"}");
			return;
		}
		if (action.equals("weather")) {
			answer(ex, 200, "application/json", "{\"name\":" + quote(place[0]) + ",\"coord\":{\"lat\":" + place[1] + ",\"lon\":" + place[2]
					+ "},\"main\":{\"temp\":" + temp(place[3], metric) + "},\"weather\":[{\"description\":" + quote(place[4])
					+ ",\"icon\":" + quote(place[5]) + "}]}");
			return;
		}
		int cnt = query.containsKey("cnt") ? Integer.parseInt(query.get("cnt").get(0)) : 7;
		long day = System.currentTimeMillis() / 86400000L * 86400L + 43200L;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cnt && 6 + i < place.length; i++) {
			String[] f = place[6 + i].split(";");
			sb.append(i > 0 ? "," : "").append("{\"dt\":").append(day + i * 86400L).append(",\"temp\":{\"min\":").append(temp(f[0], metric))
					.append(",\"max\":").append(temp(f[1], metric)).append("},\"weather\":[{\"icon\":").append(quote(f[2])).append("}]}");
		}
		answer(ex, 200, "application/json", "{\"city\":{\"name\":" + quote(place[0]) + "},\"cnt\":" + cnt + ",\"list\":[" + sb + "]}");
	}

	/**
	 * GET forecasts/xml/sample_products/browser_interface/ndfdXMLclient.php?...&lat=&lon=: the hazards held
	 * within ALERT_RADIUS_DEGREES of the point, each with a hazardTextURL; GET hazard/{id}: its text in a
	 * pre block; POST alerts {"Lat","Lon","Phenomena","Significance","Text"} adds an alert.
	 */
	private static synchronized void handleAlerts(HttpExchange ex) throws IOException {
		String action = ex.getRequestURI().getPath().substring("/weatheralerts/".length());
		if ("POST".equals(ex.getRequestMethod()) && action.equals("alerts")) {
			String json = body(ex);
			String id = String.valueOf(alerts.size() + 1);
			alerts.add(new String[] { id, field(json, "Lat"), field(json, "Lon"), field(json, "Phenomena"), field(json, "Significance"), field(json, "Text") });
			answer(ex, 200, "application/json", "{\"Success\":true,\"Id\":" + quote(id) + "}");
			return;
		}
		if (action.startsWith("hazard/")) {
			for (String[] alert : alerts) {
				if (alert[0].equals(action.substring("hazard/".length()))) {
					answer(ex, 200, "text/html", "<html><body><pre>" + xml(alert[5]) + "</pre></body></html>");
					return;
				}
			}
			answer(ex, 404, "text/html", "<html><body>not found</body></html>");
			return;
		}
		if (!action.endsWith("ndfdXMLclient.php")) {
			answer(ex, 404, "text/html", "<html><body>not found</body></html>");
			return;
		}
		Map<String, List<String>> query = query(ex);
		double lat = number(query, "lat");
		double lon = number(query, "lon");
		StringBuilder hazards = new StringBuilder();
		for (String[] alert : alerts) {
			if (Math.abs(Double.parseDouble(alert[1]) - lat) <= ALERT_RADIUS_DEGREES && Math.abs(Double.parseDouble(alert[2]) - lon) <= ALERT_RADIUS_DEGREES) {
				hazards.append("<hazard phenomena=\"").append(xml(alert[3])).append("\" significance=\"").append(xml(alert[4]))
						.append("\" hazardType=\"long duration\"><hazardTextURL>http://").append(ex.getRequestHeaders().getFirst("Host"))
						.append("/weatheralerts/hazard/").append(alert[0]).append("</hazardTextURL></hazard>");
			}
		}
		answer(ex, 200, "text/xml", "<?xml version=\"1.0\"?><dwml version=\"1.0\"><data><location><location-key>point1</location-key><point latitude=\""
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
			sb.append(i++ > 0 ? "," : "").append("{\"UDID\":").append(quote(d.getKey())).append(",\"AppDomainId\":").append(quote(d.getValue()[0]))
					.append(",\"DeviceToken\":").append(quote(d.getValue()[1])).append(",\"DeviceType\":").append(quote(d.getValue()[2])).append("}");
		}
		sb.append("],\"Subscriptions\":{");
		i = 0;
		for (Map.Entry<String, Set<String>> s : subscriptions.entrySet()) {
			sb.append(i++ > 0 ? "," : "").append(quote(s.getKey())).append(":[");
			int j = 0;
			for (String topic : s.getValue()) {
				sb.append(j++ > 0 ? "," : "").append(quote(topic));
			}
			sb.append("]");
		}
		return sb.append("},\"MessageCount\":").append(messages.size()).append("}").toString();
	}

	private static Map<String, List<String>> query(HttpExchange ex) throws IOException {
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
					if (!params.containsKey(key)) {
						params.put(key, new ArrayList<String>());
					}
					params.get(key).add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static double number(Map<String, List<String>> query, String name) {
		try {
			return query.containsKey(name) ? Double.parseDouble(query.get(name).get(0)) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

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

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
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

	private static void answer(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
