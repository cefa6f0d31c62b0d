package com.zenvevia.amp.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's content server, on this machine only. It serves the tables of a content folder
 * (see ContentStore) the way the app syncs them:
 * <ul>
 * <li>GET eventservice.svc/maxrevisions/app/{A}: [{"Key":service,"Value":highest revision}]</li>
 * <li>GET {svc}.svc/app/{A}/{path}/since/{rev}[?startDate=M/d/yyyy&numDays=N]:
 * {"AddedOrUpdated":[rows with a revision above rev],"Deleted":[ids deleted after rev]}</li>
 * <li>POST location.svc/currentlocation: stored, readable through getPosted() or GET posted (forms are
 * SocialEndpoints')</li>
 * <li>GET pages/{file}: a file of the folder's pages/ directory</li>
 * <li>GET directions?origin=lat,lng&destination=lat,lng&mode=walking|biking|driving: a route computed from the
 * two points, north/south first, then east/west: {"duration":s,"distance":m,"points":[[lat,lng]..],"steps":[..]}</li>
 * <li>GET maps/{name}.zip: a tile zip of 256 px tiles "{name}/{zoom}-{x}-{y}.png" and the same as .jpg, 2^zoom x 2^zoom tiles
 * for zooms 1 to 3</li>
 * </ul>
 * Paths are matched without case. Start: {@code java ... ContentServer <port> <content folder>}; in a test:
 * {@code ContentServer.start(0, folder)}, {@code getBaseUrl()}, {@code stop()}. An endpoint is one
 * {@code route(...)} call in {@link #addEndpoints()}.
 */
public class ContentServer {

	/** One request as the endpoints see it. */
	public static class Request {
		public final String method;
		/** The path, lower-cased, without the query */
		public final String path;
		/** The path as sent: decoded, its case kept, for the values taken from it */
		public final String sentPath;
		/** The last value of each query parameter, names lower-cased */
		public final Map<String, String> query;
		/** Every value of each query parameter, names lower-cased */
		public final Map<String, List<String>> params;
		public final String body;
		/** The Host header */
		public final String host;
		/** The groups of the route's pattern */
		public Matcher match;

		Request(String method, String path, String sentPath, Map<String, List<String>> params, String body, String host) {
			this.method = method;
			this.path = path;
			this.sentPath = sentPath;
			this.params = params;
			this.query = new LinkedHashMap<String, String>();
			for (Map.Entry<String, List<String>> p : params.entrySet())
				query.put(p.getKey(), p.getValue().get(p.getValue().size() - 1));
			this.body = body;
			this.host = host;
		}

		/** The segments of the sent path after the prefix. */
		public String[] tail(String prefix) {
			String rest = sentPath.length() > prefix.length() ? sentPath.substring(prefix.length()) : "";
			return rest.length() == 0 ? new String[0] : rest.split("/");
		}
	}

	/** An answer: status, content type and body. */
	public static class Answer {
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Answer(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Answer json(Object value) {
			return new Answer(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
		}

		public static Answer status(int status) {
			return new Answer(status, "text/plain", new byte[0]);
		}

		/** Text written by the endpoint (JSON, XML, HTML) of the given type, in UTF-8. */
		public static Answer text(int status, String type, String text) {
			return new Answer(status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	public interface Endpoint {
		Answer handle(Request request) throws IOException;
	}

	/** A request body received by a POST endpoint. */
	public static class Posted {
		public final String path;
		public final String body;

		Posted(String path, String body) {
			this.path = path;
			this.body = body;
		}

		@Override
		public String toString() {
			return path + " " + body;
		}
	}

	/** Which rows of a table a sync service hands out. */
	enum Filter { ALL, NONEVENT, EVENT }

	/** One sync service: its name in maxrevisions, its URL part, its table and which rows it serves. */
	static class Service {
		final String name;
		final String svc;
		final String path;
		final String table;
		final Filter filter;
		/** Field holding the id of the row's item, for the event/non-event filters */
		final String itemField;

		Service(String name, String svc, String path, String table, Filter filter, String itemField) {
			this.name = name;
			this.svc = svc;
			this.path = path;
			this.table = table;
			this.filter = filter;
			this.itemField = itemField;
		}
	}

	private static final List<Service> SERVICES = new ArrayList<Service>();

	private static void service(String name, String svc, String path, String table, Filter filter, String itemField) {
		SERVICES.add(new Service(name, svc, path, table, filter, itemField));
	}

	static {
		service("appdomainsettings", "content", "appdomainsettings", "AppDomainSettings", Filter.ALL, null);
		service("images", "content", "images", "Image", Filter.ALL, null);
		service("keywords", "content", "keywords", "Keywords", Filter.ALL, null);
		service("locations", "content", "locations", "Location", Filter.ALL, null);
		service("locationlookup", "content", "locationlookup", "Lookup", Filter.ALL, null);
		service("events", "content", "events", "Event", Filter.EVENT, "ItemId");
		service("noneventitems", "eventservice", "noneventitems", "Item", Filter.NONEVENT, "Id");
		service("noneventitemextraproperties", "eventservice", "noneventitemextraproperties", "ItemExtraProperties", Filter.NONEVENT, "ItemId");
		service("noneventitemlocations", "eventservice", "noneventitemlocations", "ItemLocation", Filter.NONEVENT, "ItemId");
		service("noneventitemkeywords", "eventservice", "noneventitemkeywords", "ItemKeywords", Filter.NONEVENT, "ItemID");
		service("noneventitemrelationships", "eventservice", "noneventitemrelationships", "ItemSubItem", Filter.NONEVENT, "ChildId");
		service("eventitems", "eventservice", "eventitems", "Item", Filter.EVENT, "Id");
		service("eventitemlocations", "eventservice", "eventitemlocations", "ItemLocation", Filter.EVENT, "ItemId");
		service("eventitemkeywords", "eventservice", "eventitemkeywords", "ItemKeywords", Filter.EVENT, "ItemID");
		service("eventitemrelationships", "eventservice", "eventitemrelationships", "ItemSubItem", Filter.EVENT, "ChildId");
		service("eventitemextraproperties", "eventservice", "eventitemextraproperties", "ItemExtraProperties", Filter.EVENT, "ItemId");
		service("answers", "survey", "surveys/answers", "SurveyAnswer", Filter.ALL, null);
		service("questions", "survey", "surveys/questions", "SurveyQuestion", Filter.ALL, null);
		service("sponsors", "sponsorservice", "sponsors/alltypes/androiddevice", "Sponsor", Filter.ALL, null);
		service("sponsororder", "sponsorservice", "sponsororder/androiddevice", "SponsorOrder", Filter.ALL, null);
		service("sponsoritemsubitem", "sponsorservice", "sponsoritemsubitem/androiddevice", "StaticSponsor", Filter.ALL, null);
	}

	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	private static final Pattern WCF_DATE = Pattern.compile("/Date\\((-?\\d+)");

	private final ContentStore store;
	private final List<Object[]> routes = new CopyOnWriteArrayList<Object[]>();
	private final List<Posted> posted = new CopyOnWriteArrayList<Posted>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private ExecutorService executor;

	public ContentServer(File folder) {
		this.store = new ContentStore(folder);
		addEndpoints();
	}

	/** The endpoints; add one with a route(...) line. The endpoint files' routes come first. */
	private void addEndpoints() {
		FriendFinderEndpoints.register(this);
		ScheduleEndpoints.register(this);
		SocialEndpoints.register(this);
		route("GET", "/eventservice\\.svc/maxrevisions/app/([^/]+)", r -> Answer.json(maxRevisions()));
		route("GET", "/(content|eventservice|survey|sponsorservice)\\.svc/app/([^/]+)/(.+)/since/(-?\\d+)", this::since);
		route("POST", "/location\\.svc/currentlocation", this::store);
		route("GET", "/posted", r -> Answer.json(postedAsMaps()));
		route("GET", "/pages/([^/]+)", this::page);
		route("GET", "/directions", this::directions);
		route("GET", "/maps/([^/.]+)\\.zip", this::tileZip);
	}

	/** Adds an endpoint for requests whose lower-cased path matches the whole regex; method "*" takes any method. */
	public void route(String method, String regex, Endpoint endpoint) {
		routes.add(new Object[] { method, Pattern.compile(regex), endpoint });
	}

	public static ContentServer start(int port, File folder) throws IOException {
		ContentServer server = new ContentServer(folder);
		server.start(port);
		return server;
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::exchange);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			// Exchanges already accepted still run, so each of their connections gets its answer or is
			// closed; a dropped one would leave its client waiting for ever.
			executor.shutdown();
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** "http://127.0.0.1:<port>/", the value for the app's host_url / amp.host.url */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public ContentStore getStore() {
		return store;
	}

	public List<Posted> getPosted() {
		return Collections.unmodifiableList(posted);
	}

	/** The posts whose path contains the given text (any case). */
	public List<Posted> getPosted(String pathPart) {
		List<Posted> result = new ArrayList<Posted>();
		for (Posted p : posted) {
			if (p.path.contains(pathPart.toLowerCase()))
				result.add(p);
		}
		return result;
	}

	/** Every request served, as "METHOD path?query" with the path lower-cased. */
	public List<String> getRequests() {
		return Collections.unmodifiableList(requests);
	}

	private void exchange(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod().toUpperCase();
			String path = exchange.getRequestURI().getRawPath().toLowerCase();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			requests.add(method + " " + path + (rawQuery != null ? "?" + rawQuery : ""));
			Request request = new Request(method, path, exchange.getRequestURI().getPath(), query(rawQuery),
					read(exchange.getRequestBody()), exchange.getRequestHeaders().getFirst("Host"));
			Answer answer = Answer.status(404);
			for (Object[] route : routes) {
				Matcher m = ((Pattern) route[1]).matcher(path);
				if ((route[0].equals("*") || route[0].equals(method)) && m.matches()) {
					request.match = m;
					answer = ((Endpoint) route[2]).handle(request);
					break;
				}
			}
			exchange.getResponseHeaders().set("Content-Type", answer.contentType);
			exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
			if (answer.body.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(answer.body);
				out.close();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private List<Map<String, Object>> maxRevisions() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Set<Long> eventType = eventTypeItemIds();
		Set<Long> eventItems = eventItemIds(null, 0, eventType);
		for (Service s : SERVICES) {
			long max = 0;
			for (Map<String, Object> row : store.rows(s.table)) {
				if (accepts(s, row, eventItems, eventType))
					max = Math.max(max, ContentStore.revision(s.table, row));
			}
			for (Map<String, Object> gone : store.deleted(s.table))
				max = Math.max(max, ContentStore.number(gone, "Revision"));
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("Key", s.name);
			entry.put("Value", max);
			result.add(entry);
		}
		return result;
	}

	private Answer since(Request r) {
		String svc = r.match.group(1);
		String path = r.match.group(3);
		long since = Long.parseLong(r.match.group(4));
		Service service = null;
		for (Service s : SERVICES) {
			if (s.svc.equals(svc) && s.path.equals(path))
				service = s;
		}
		if (service == null)
			return Answer.status(404);
		Set<Long> eventType = eventTypeItemIds();
		Set<Long> eventItems = eventItemIds(r.query.get("startdate"), parseInt(r.query.get("numdays")), eventType);
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> row : store.rows(service.table)) {
			if (ContentStore.revision(service.table, row) > since && accepts(service, row, eventItems, eventType))
				rows.add(row);
		}
		List<Object> deleted = new ArrayList<Object>();
		for (Map<String, Object> gone : store.deleted(service.table)) {
			if (ContentStore.number(gone, "Revision") > since)
				deleted.add(ContentStore.number(gone, "Id"));
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("AddedOrUpdated", rows);
		answer.put("Deleted", deleted);
		return Answer.json(answer);
	}

	/** Whether the service serves this row; eventItems are the event items to serve, eventType all items of type event. */
	private static boolean accepts(Service s, Map<String, Object> row, Set<Long> eventItems, Set<Long> eventType) {
		if (s.filter == Filter.ALL)
			return true;
		long itemId = ContentStore.number(row, s.itemField);
		if (s.filter == Filter.EVENT)
			return eventItems.contains(itemId);
		return !eventType.contains(itemId);
	}

	/** Ids of the items of type event */
	private Set<Long> eventTypeItemIds() {
		Set<Long> ids = new HashSet<Long>();
		for (Map<String, Object> item : store.rows("Item")) {
			if ("event".equalsIgnoreCase(String.valueOf(item.get("ItemType"))))
				ids.add(ContentStore.number(item, "Id"));
		}
		return ids;
	}

	/**
	 * Items of type event with an Event row; with a window (startDate M/d/yyyy, numDays) only those whose
	 * event starts on one of its days.
	 */
	private Set<Long> eventItemIds(String startDate, int numDays, Set<Long> eventType) {
		long from = Long.MIN_VALUE;
		long to = Long.MAX_VALUE;
		if (startDate != null) {
			SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				from = format.parse(startDate).getTime();
				to = from + numDays * DAY_MS;
			} catch (ParseException e) {
				throw new IllegalArgumentException("bad startDate " + startDate);
			}
		}
		Set<Long> ids = new HashSet<Long>();
		for (Map<String, Object> event : store.rows("Event")) {
			Matcher m = WCF_DATE.matcher(String.valueOf(event.get("StartTimeWithOffsetDateTime")));
			long start = m.find() ? Long.parseLong(m.group(1)) : 0;
			long itemId = ContentStore.number(event, "ItemId");
			if (start >= from && start < to && eventType.contains(itemId))
				ids.add(itemId);
		}
		return ids;
	}

	private Answer store(Request r) {
		posted.add(new Posted(r.path, r.body));
		System.out.println("POST " + r.path + " " + r.body);
		return new Answer(200, "application/json", "true".getBytes(StandardCharsets.UTF_8));
	}

	private List<Map<String, Object>> postedAsMaps() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Posted p : posted) {
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("Path", p.path);
			entry.put("Body", p.body);
			result.add(entry);
		}
		return result;
	}

	private Answer page(Request r) throws IOException {
		File[] files = new File(store.getFolder(), "pages").listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().equalsIgnoreCase(r.match.group(1)))
					return new Answer(200, f.getName().endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream",
							Files.readAllBytes(f.toPath()));
			}
		}
		return Answer.status(404);
	}

	/** Metres per second of each travel mode */
	private static final Map<String, Double> SPEEDS = Map.of("walking", 1.4, "biking", 4.5, "driving", 13.9);

	private Answer directions(Request r) {
		String[] from = r.query.getOrDefault("origin", "").split(",");
		String[] to = r.query.getOrDefault("destination", "").split(",");
		Double speed = SPEEDS.get(r.query.getOrDefault("mode", "driving").toLowerCase());
		if (from.length != 2 || to.length != 2 || speed == null)
			return Answer.status(400);
		double lat1 = Double.parseDouble(from[0].trim()), lng1 = Double.parseDouble(from[1].trim());
		double lat2 = Double.parseDouble(to[0].trim()), lng2 = Double.parseDouble(to[1].trim());
		double northSouth = metres(lat1, lng1, lat2, lng1);
		double eastWest = metres(lat2, lng1, lat2, lng2);
		long distance = Math.round(northSouth + eastWest);
		Map<String, Object> route = new LinkedHashMap<String, Object>();
		route.put("duration", Math.round(distance / speed));
		route.put("distance", distance);
		route.put("points", List.of(List.of(lat1, lng1), List.of(lat2, lng1), List.of(lat2, lng2)));
		route.put("steps", List.of("Head " + (lat2 >= lat1 ? "north" : "south") + " for " + Math.round(northSouth) + " m",
				"Turn " + (lng2 >= lng1 ? "east" : "west") + " and go " + Math.round(eastWest) + " m",
				"Arrive at your destination"));
		return Answer.json(route);
	}

	/** Great-circle distance in metres */
	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private Answer tileZip(Request r) throws IOException {
		String name = r.match.group(1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int zoom = 1; zoom <= 3; zoom++) {
				int n = 1 << zoom;
				for (int x = 0; x < n; x++) {
					for (int y = 0; y < n; y++) {
						BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
						Graphics2D g = tile.createGraphics();
						g.setColor(new Color(40 * zoom, 30 * x % 256, 30 * y % 256));
						g.fillRect(0, 0, 256, 256);
						g.dispose();
						for (String format : new String[] { "png", "jpg" }) {
							zip.putNextEntry(new ZipEntry(name + "/" + zoom + "-" + x + "-" + y + "." + format));
							ImageIO.write(tile, format, zip);
							zip.closeEntry();
						}
					}
				}
			}
		}
		return new Answer(200, "application/zip", bytes.toByteArray());
	}

	private static Map<String, List<String>> query(String rawQuery) {
		Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.computeIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8).toLowerCase(), k -> new ArrayList<String>())
						.add(URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static int parseInt(String value) {
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** java ... ContentServer <port> <content folder> */
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: ContentServer <port> <content folder>");
			System.exit(2);
		}
		ContentServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("content server on " + server.getBaseUrl() + " serving " + new File(args[1]).getAbsolutePath());
	}
}
