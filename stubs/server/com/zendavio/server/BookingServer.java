/*
 * Stand-in for the provider's configuration server and booking REST server, which cannot be had
 * here: a small working replacement written from the app's requests. It serves
 * GET /config/<shortcut> (ApiKey header), the REST calls under /api/ (HTTP Basic auth), layer data
 * under /layers/<id>, the provider's pages under /pages/<name> and a placeholder PNG for everything
 * under /api/Images/, in the width and height the query asks for (64 by default). It works on
 * in-memory state loaded from seed.json beside this file; seed times are minutes relative to the
 * start.
 * Start on its own: main(port [, seed file]), port 18080 by default, localhost only.
 * Tests: BookingServer.start(port), stop(), reservations(), requests(), answers(), swipes(),
 * sendWith(reservation, field, value).
 */
package com.zendavio.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class BookingServer {

	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	private static final long MINUTE = 60000L;
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final String OK = "Ok", WARNING = "Warning", NOT_OK = "NotOk";
	private static final String IN_USE = "CurrentlyInUse", NOT_IN_USE_YET = "NotInUseYet", ENDED = "HasBeenUsedAndUsageIsEnded";

	private final String apiKey;
	private final JsonObject providers;
	private final JsonObject layers;
	private final JsonObject pages;
	private final JsonArray questionDefinitions;
	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	private final Map<Integer, JsonObject> customers = new LinkedHashMap<>(), cities = new LinkedHashMap<>(),
			locations = new LinkedHashMap<>(), categories = new LinkedHashMap<>(), items = new LinkedHashMap<>();
	private final Map<Integer, Reservation> reservations = new LinkedHashMap<>();
	private final Map<Integer, List<Offer>> offersByRequest = new HashMap<>();
	private final Map<Integer, String> requestUsers = new HashMap<>();
	private final Map<Integer, Offer> offers = new HashMap<>();
	private final List<JsonObject> answers = new ArrayList<>(), swipes = new ArrayList<>(), requests = new ArrayList<>();
	private int nextReservationId = 1, nextRequestId = 1, nextOfferId = 1;
	private HttpServer httpServer;
	private ExecutorService executor;

	private static class Reservation {
		int id, customerId, itemId, bookingTypeId;
		String username, driverId, usage = NOT_IN_USE_YET;
		long from, until, created, changed, usageEnded;
		boolean cancelled;
		JsonObject data = new JsonObject();
	}

	private static class Offer {
		int id, requestId, itemId, customerId, bookingTypeId;
		Integer reservationId;
		String username, driverId;
		long from, until;
		Map<String, String> checks = new LinkedHashMap<>();
	}

	/** An answer other than 2xx: status, the app's success code and a message. */
	private static class Failure extends RuntimeException {
		final int status, successCode;

		Failure(int status, int successCode, String message) {
			super(message);
			this.status = status;
			this.successCode = successCode;
		}
	}

	private static class Reply {
		int status = 200;
		String contentType = "application/json; charset=utf-8", location;
		byte[] body;

		Reply(int status, JsonElement json) {
			this.status = status;
			body = json == null ? null : GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
		}
	}

	public BookingServer(String seedJson) throws IOException {
		JsonObject seed = JsonParser.parseString(seedJson).getAsJsonObject();
		long base = System.currentTimeMillis() / (15 * MINUTE) * (15 * MINUTE);
		apiKey = seed.get("apiKey").getAsString();
		providers = seed.getAsJsonObject("providers");
		layers = seed.getAsJsonObject("layers");
		pages = seed.getAsJsonObject("pages");
		questionDefinitions = seed.getAsJsonArray("questionDefinitions");
		for (JsonElement user : seed.getAsJsonArray("users")) {
			users.put(user.getAsJsonObject().get("username").getAsString(), user.getAsJsonObject());
		}
		index(seed, "customers", customers);
		index(seed, "cities", cities);
		index(seed, "locations", locations);
		index(seed, "categories", categories);
		index(seed, "items", items);
		for (JsonElement element : seed.getAsJsonArray("reservations")) {
			JsonObject o = element.getAsJsonObject();
			Reservation r = new Reservation();
			r.id = o.get("id").getAsInt();
			r.customerId = o.get("customerId").getAsInt();
			r.itemId = o.get("itemId").getAsInt();
			r.driverId = string(o, "driverId");
			r.username = usernameOfCustomer(r.customerId);
			r.from = base + o.get("fromMinutes").getAsLong() * MINUTE;
			r.until = base + o.get("untilMinutes").getAsLong() * MINUTE;
			r.created = r.changed = base - 24 * 60 * MINUTE;
			r.usage = o.has("usageState") ? o.get("usageState").getAsString() : NOT_IN_USE_YET;
			r.usageEnded = r.until;
			r.cancelled = o.has("cancelled") && o.get("cancelled").getAsBoolean();
			r.bookingTypeId = -1;
			for (String key : new String[]{"externalRemark", "internalRemark", "insuranceType", "milage", "destination", "availableForRideSharing"}) {
				if (o.has(key)) {
					r.data.add(key, o.get(key));
				}
			}
			reservations.put(r.id, r);
			nextReservationId = Math.max(nextReservationId, r.id + 1);
		}
	}

	public static BookingServer start(int port) throws IOException {
		BookingServer server = new BookingServer(defaultSeed());
		server.listen(port);
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		String seed = args.length > 1 ? Files.readString(Path.of(args[1])) : defaultSeed();
		new BookingServer(seed).listen(port);
		System.out.println("Booking server on http://localhost:" + port + "/ (config: /config/<shortcut>, REST: /api/)");
	}

	public void listen(int port) throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		httpServer.setExecutor(executor);
		httpServer.createContext("/", this::handle);
		httpServer.start();
	}

	public void stop() {
		httpServer.stop(0);
		executor.shutdownNow();
	}

	/** All reservations as the app reads them, cancelled ones included, in order of creation. */
	public synchronized List<JsonObject> reservations() {
		List<JsonObject> list = new ArrayList<>();
		for (Reservation r : reservations.values()) {
			list.add(render(r));
		}
		return list;
	}

	/** The ReservationRequest bodies received, in order. */
	public synchronized List<JsonObject> requests() {
		return new ArrayList<>(requests);
	}

	/** The QuestionAnswer bodies received, in order. */
	public synchronized List<JsonObject> answers() {
		return new ArrayList<>(answers);
	}

	/** The VirtualCardSwipe bodies received, each with the usageState it led to. */
	public synchronized List<JsonObject> swipes() {
		return new ArrayList<>(swipes);
	}

	/** From now on the reservation is sent with the field as given (JsonNull: without it), as another server might send it. */
	public synchronized void sendWith(int reservationId, String field, JsonElement value) {
		reservations.get(reservationId).data.add(field, value);
	}

	private static String defaultSeed() throws IOException {
		Path file = Path.of("stubs/server/seed.json");
		if (Files.exists(file)) {
			return Files.readString(file);
		}
		try (InputStream in = BookingServer.class.getResourceAsStream("/seed.json")) {
			if (in == null) {
				throw new IOException("seed.json not found (run from the project root or pass its path)");
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void index(JsonObject seed, String name, Map<Integer, JsonObject> map) {
		for (JsonElement element : seed.getAsJsonArray(name)) {
			map.put(element.getAsJsonObject().get("id").getAsInt(), element.getAsJsonObject());
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				reply = route(exchange.getRequestMethod(), path.split("/"), query, body, exchange.getRequestHeaders());
			}
		} catch (Failure failure) {
			JsonObject error = new JsonObject();
			error.addProperty("successCode", failure.successCode);
			error.addProperty("message", failure.getMessage());
			reply = new Reply(failure.status, error);
			if (failure.status == 401) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"booking\"");
			}
		} catch (RuntimeException e) {
			JsonObject error = new JsonObject();
			error.addProperty("successCode", -1);
			error.addProperty("message", "Bad request: " + e);
			reply = new Reply(400, error);
		}
		Headers headers = exchange.getResponseHeaders();
		headers.set("Cache-Control", "no-store");
		if (reply.location != null) {
			headers.set("Location", reply.location);
		}
		if (reply.body == null) {
			exchange.sendResponseHeaders(reply.status, -1);
		} else {
			headers.set("Content-Type", reply.contentType);
			exchange.sendResponseHeaders(reply.status, reply.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.body);
			}
		}
		exchange.close();
	}

	private Reply route(String method, String[] path, Map<String, String> q, String body, Headers headers) throws IOException {
		if (path.length == 2 && path[0].equals("config") && method.equals("GET")) {
			return configuration(path[1], headers.getFirst("ApiKey"));
		}
		if (path.length == 2 && path[0].equals("layers") && method.equals("GET")) {
			JsonObject layer = layers.getAsJsonObject(path[1]);
			if (layer == null) {
				throw new Failure(404, -1, "No layer " + path[1]);
			}
			return new Reply(200, layer);
		}
		if (path.length == 2 && path[0].equals("pages") && method.equals("GET") && pages.has(path[1])) {
			Reply reply = new Reply(200, null);
			reply.contentType = "text/html; charset=utf-8";
			reply.body = pages.get(path[1]).getAsString().getBytes(StandardCharsets.UTF_8);
			return reply;
		}
		if (path.length >= 2 && path[0].equals("api")) {
			if (path[1].equals("Images") && method.equals("GET")) {
				Reply reply = new Reply(200, null);
				reply.contentType = "image/png";
				reply.body = placeholder(Integer.parseInt(q.getOrDefault("width", "64")), Integer.parseInt(q.getOrDefault("height", "64")));
				return reply;
			}
			JsonObject user = authenticate(headers.getFirst("Authorization"));
			// Numeric segments become "#": "GET Reservations/42" is routed as "GET Reservations/#".
			StringBuilder key = new StringBuilder(method).append(' ');
			List<Integer> ids = new ArrayList<>();
			for (int i = 1; i < path.length; i++) {
				boolean numeric = path[i].matches("-?\\d+");
				key.append(i > 1 ? "/" : "").append(numeric ? "#" : path[i]);
				if (numeric) {
					ids.add(Integer.valueOf(path[i]));
				}
			}
			switch (key.toString()) {
				case "GET Profile":
					return new Reply(200, profile(user, q));
				case "GET ProviderConfiguration":
					return new Reply(200, provider(user).get("providerConfiguration"));
				case "GET Customers":
					return new Reply(200, customerList(user, q));
				case "GET Customers/#/Drivers":
					return new Reply(200, list(customer(user, ids.get(0)).getAsJsonArray("drivers"), null));
				case "PATCH Customers/#":
					return new Reply(200, patchCustomer(user, ids.get(0), json(body)));
				case "GET BookingData":
					return new Reply(200, bookingData(user, q));
				case "GET MapElements":
					return new Reply(200, mapElements(user, q));
				case "GET CostEstimates":
					return new Reply(200, costEstimates(user, q));
				case "GET GeoFences":
					return new Reply(200, geoFences(q));
				case "POST ReservationRequests":
					return created("ReservationRequests/", reservationRequest(user, json(body)));
				case "GET ReservationOffers":
					return new Reply(200, reservationOffers(user, q));
				case "GET Reservations":
					return new Reply(200, reservationList(user, q));
				case "GET Reservations/#":
					return new Reply(200, render(reservation(user, ids.get(0))));
				case "POST Reservations":
					return created("Reservations/", postReservation(user, json(body)));
				case "PUT Reservations/#":
					putReservation(user, reservation(user, ids.get(0)), json(body));
					return new Reply(204, null);
				case "DELETE Reservations/#":
					deleteReservation(reservation(user, ids.get(0)), q.get("callcenterComment"));
					return new Reply(204, null);
				case "POST VirtualCardSwipes":
					virtualCardSwipe(user, json(body));
					return new Reply(204, null);
				case "GET QuestionDefinition":
					return new Reply(200, questionDefinitions(user, q));
				case "POST QuestionAnswer":
					JsonObject answer = json(body);
					reservation(user, answer.get("reservationId").getAsInt());
					answers.add(answer);
					return new Reply(204, null);
				default:
			}
		}
		throw new Failure(404, -1, "Not found: " + method + " /" + String.join("/", path));
	}

	private static Reply created(String path, int id) {
		Reply reply = new Reply(201, null);
		reply.location = "/api/" + path + id;
		return reply;
	}

	private Reply configuration(String shortcut, String key) {
		if (!apiKey.equals(key)) {
			throw new Failure(403, -1, "Wrong or missing api key");
		}
		JsonObject provider = providers.getAsJsonObject(shortcut);
		if (provider == null) {
			throw new Failure(404, -1, "Unknown provider " + shortcut);
		}
		return new Reply(200, provider.get("configuration"));
	}

	private JsonObject authenticate(String header) {
		if (header != null && header.startsWith("Basic ")) {
			try {
				String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
				JsonObject user = users.get(credentials[0]);
				if (user != null && credentials.length == 2 && credentials[1].equals(user.get("password").getAsString())) {
					return user;
				}
			} catch (IllegalArgumentException e) {
				// not Base64: unauthorized like a wrong password
			}
		}
		throw new Failure(401, 101, "Wrong user name or password");
	}

	// ---------------------------------------------------------------- profile, customers, provider

	private JsonObject provider(JsonObject user) {
		return providers.getAsJsonObject(user.get("provider").getAsString());
	}

	private JsonObject reservationParameter(JsonObject provider) {
		return provider.getAsJsonObject("providerConfiguration").getAsJsonObject("reservationParameter");
	}

	private List<JsonObject> customersOf(JsonObject user) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement id : user.getAsJsonArray("customerIds")) {
			list.add(customers.get(id.getAsInt()));
		}
		return list;
	}

	private JsonObject customer(JsonObject user, int id) {
		for (JsonObject customer : customersOf(user)) {
			if (customer.get("id").getAsInt() == id) {
				return customer;
			}
		}
		throw new Failure(404, -1, "No customer " + id);
	}

	private String usernameOfCustomer(int customerId) {
		for (JsonObject user : users.values()) {
			for (JsonElement id : user.getAsJsonArray("customerIds")) {
				if (id.getAsInt() == customerId) {
					return user.get("username").getAsString();
				}
			}
		}
		return null;
	}

	private static boolean isActive(JsonObject customer) {
		return "Active".equals(string(customer, "state"));
	}

	private static JsonObject customerJson(JsonObject customer) {
		return strip(customer, "insurancePackageName", "paymentErrorCode");
	}

	/**
	 * Lists at most five customers (plus includeCustomer) when the user has more; availableCustomers
	 * tells how many there are. An includeCustomer the user does not have answers 500, as the app
	 * expects for a stale stored id.
	 */
	private JsonObject profile(JsonObject user, Map<String, String> q) {
		JsonObject provider = provider(user);
		List<JsonObject> all = new ArrayList<>();
		for (JsonObject customer : customersOf(user)) {
			if ("true".equals(q.get("includeInactiveCustomer")) || isActive(customer)) {
				all.add(customer);
			}
		}
		List<JsonObject> listed = new ArrayList<>(all.subList(0, Math.min(5, all.size())));
		if (q.containsKey("includeCustomer")) {
			int id = Integer.parseInt(q.get("includeCustomer"));
			JsonObject included = all.stream().filter(c -> c.get("id").getAsInt() == id).findFirst()
					.orElseThrow(() -> new Failure(500, -1, "Customer " + id + " not found"));
			if (!listed.contains(included)) {
				listed.add(included);
			}
		}
		JsonObject profile = new JsonObject();
		profile.add("systemuser", user.get("systemuser"));
		JsonArray customerArray = new JsonArray();
		for (JsonObject customer : listed) {
			customerArray.add(customerJson(customer));
		}
		profile.add("customers", customerArray);
		profile.addProperty("availableCustomers", all.size());
		boolean extended = provider.get("extendedProfile").getAsBoolean()
				&& "true".equals(q.get("includeProviderConfiguration")) && "true".equals(q.get("includeReservationsForCustomers"));
		profile.addProperty("extended", extended);
		if (extended) {
			profile.add("providerConfiguration", provider.get("providerConfiguration"));
			JsonArray current = new JsonArray();
			long now = System.currentTimeMillis();
			for (Reservation r : sorted(reservations.values(), false)) {
				if (!r.cancelled && listed.contains(customers.get(r.customerId)) && (r.until > now || r.usage.equals(IN_USE))) {
					current.add(render(r));
				}
			}
			profile.add("currentReservations", current);
		}
		return profile;
	}

	private JsonObject customerList(JsonObject user, Map<String, String> q) {
		String query = q.getOrDefault("query", "").toLowerCase();
		JsonArray matches = new JsonArray();
		for (JsonObject customer : customersOf(user)) {
			if (customer.get("name").getAsString().toLowerCase().contains(query) && ("true".equals(q.get("includeInactive")) || isActive(customer))) {
				matches.add(customerJson(customer));
			}
		}
		return list(matches, q);
	}

	private JsonObject patchCustomer(JsonObject user, int id, JsonObject patch) {
		JsonObject customer = customer(user, id);
		for (String key : new String[]{"name", "state"}) {
			if (patch.has(key)) {
				customer.add(key, patch.get(key));
			}
		}
		return customerJson(customer);
	}

	private static JsonObject driver(JsonObject customer, String driverId) {
		JsonArray drivers = customer.getAsJsonArray("drivers");
		for (String wanted : new String[]{driverId, string(customer, "mainDriverId")}) {
			for (JsonElement driver : drivers) {
				if (driver.getAsJsonObject().get("id").getAsString().equals(wanted)) {
					return driver.getAsJsonObject();
				}
			}
		}
		return drivers.get(0).getAsJsonObject();
	}

	// ---------------------------------------------------------------- map data

	private List<JsonObject> itemsAt(int locationId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject item : items.values()) {
			if (item.get("locationId").getAsInt() == locationId) {
				list.add(item);
			}
		}
		return list;
	}

	private List<JsonObject> locationsOf(JsonObject user) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject location : locations.values()) {
			if (location.get("provider").getAsString().equals(user.get("provider").getAsString())) {
				list.add(location);
			}
		}
		return list;
	}

	/**
	 * A reservation blocks its item from its start to its end; an ended usage frees it when it
	 * ended, a usage still running keeps it until now at least.
	 */
	private boolean isFree(int itemId, long from, long until, Integer ignoredReservationId) {
		long now = System.currentTimeMillis();
		for (Reservation r : reservations.values()) {
			if (r.itemId != itemId || r.cancelled || Integer.valueOf(r.id).equals(ignoredReservationId)) {
				continue;
			}
			long end = r.usage.equals(ENDED) ? Math.min(r.until, r.usageEnded) : r.usage.equals(IN_USE) ? Math.max(r.until, now) : r.until;
			if (r.from < until && from < end) {
				return false;
			}
		}
		return true;
	}

	/** The window of a map request: from/until of the query, or the next hour. */
	private static long[] window(Map<String, String> q) {
		if (q.containsKey("from") || q.containsKey("until")) {
			return new long[]{date(q.get("from"), "from"), date(q.get("until"), "until")};
		}
		long now = System.currentTimeMillis();
		return new long[]{now, now + 60 * MINUTE};
	}

	private JsonObject bookingData(JsonObject user, Map<String, String> q) {
		customer(user, Integer.parseInt(q.get("customerId")));
		JsonObject provider = provider(user);
		Map<Integer, JsonObject> used = new TreeMap<>();
		for (JsonObject location : locationsOf(user)) {
			for (JsonObject item : itemsAt(location.get("id").getAsInt())) {
				int categoryId = item.get("categoryId").getAsInt();
				used.put(categoryId, categoryJson(categoryId));
			}
		}
		JsonObject bookingData = new JsonObject();
		bookingData.add("bookingTypes", provider.get("bookingTypes"));
		bookingData.add("kinds", provider.get("kinds"));
		JsonArray categoryArray = new JsonArray();
		used.values().forEach(categoryArray::add);
		bookingData.add("categories", categoryArray);
		return bookingData;
	}

	/**
	 * Free-floating zones give one element per item free in the window; stations give one element
	 * with their free and total count, represented by a free item if there is one.
	 */
	private JsonObject mapElements(JsonObject user, Map<String, String> q) {
		customer(user, Integer.parseInt(q.get("customerId")));
		long[] window = window(q);
		JsonArray elements = new JsonArray();
		for (JsonObject location : locationsOf(user)) {
			List<JsonObject> all = itemsAt(location.get("id").getAsInt());
			List<JsonObject> free = new ArrayList<>();
			for (JsonObject item : all) {
				if (isFree(item.get("id").getAsInt(), window[0], window[1], null)) {
					free.add(item);
				}
			}
			if (location.get("freeFloating").getAsBoolean()) {
				for (JsonObject item : free) {
					JsonObject element = new JsonObject();
					element.addProperty("id", item.get("id").getAsInt());
					element.addProperty("type", "Item");
					element.addProperty("name", item.get("name").getAsString());
					element.add("cityId", location.get("cityId"));
					element.add("position", item.get("latestTripEndPosition"));
					element.addProperty("description", categories.get(item.get("categoryId").getAsInt()).get("name").getAsString());
					element.addProperty("numberOfTotalItems", 1);
					element.addProperty("numberOfAvailableItems", 1);
					JsonArray categoryIds = new JsonArray();
					categoryIds.add(item.get("categoryId"));
					element.add("categories", categoryIds);
					element.add("representativeItem", itemJson(item));
					element.add("representativeCategoryId", item.get("categoryId"));
					element.addProperty("hasGeoFence", false);
					elements.add(element);
				}
			} else if (!all.isEmpty()) {
				JsonObject representative = free.isEmpty() ? all.get(0) : free.get(0);
				JsonObject element = new JsonObject();
				element.add("id", location.get("id"));
				element.addProperty("type", "Location");
				element.add("name", location.get("name"));
				element.add("cityId", location.get("cityId"));
				element.add("position", location.get("position"));
				element.add("description", location.get("remark"));
				element.addProperty("numberOfTotalItems", all.size());
				element.addProperty("numberOfAvailableItems", free.size());
				JsonArray categoryIds = new JsonArray();
				for (JsonObject item : all) {
					if (!categoryIds.contains(item.get("categoryId"))) {
						categoryIds.add(item.get("categoryId"));
					}
				}
				element.add("categories", categoryIds);
				element.add("representativeItem", itemJson(representative));
				element.add("representativeCategoryId", representative.get("categoryId"));
				element.add("hasGeoFence", location.get("hasGeoFence"));
				elements.add(element);
			}
		}
		return list(elements, null);
	}

	private JsonObject estimate(int categoryId, long from, long until, int km, boolean insurance) {
		JsonObject tariff = categories.get(categoryId).getAsJsonObject("tariff");
		double hours = Math.max(0, until - from) / 3600000.0;
		double kmInclusive = tariff.get("kmInclusive").getAsDouble();
		double timeCost = round(hours * tariff.get("perHour").getAsDouble());
		double kmCost = round(Math.max(0, km - kmInclusive) * tariff.get("perKm").getAsDouble());
		double fees = round(tariff.get("fee").getAsDouble() + (insurance ? tariff.get("insurance").getAsDouble() : 0));
		JsonObject estimate = new JsonObject();
		estimate.addProperty("timeCost", timeCost);
		estimate.addProperty("kmCost", kmCost);
		estimate.addProperty("fees", fees);
		estimate.addProperty("total", round(timeCost + kmCost + fees));
		estimate.addProperty("kmInklusive", kmInclusive);
		estimate.addProperty("exclTax", false);
		return estimate;
	}

	private JsonObject costEstimates(JsonObject user, Map<String, String> q) {
		int customerId = Integer.parseInt(q.get("customerId"));
		customer(user, customerId);
		long from = date(q.get("from"), "from"), until = date(q.get("until"), "until");
		int km = Math.max(0, Integer.parseInt(q.getOrDefault("km", "0")));
		boolean insurance = "true".equals(q.get("insurance"));
		JsonObject perCategory = new JsonObject();
		for (String id : q.getOrDefault("categoryIds", "").split(",")) {
			if (id.trim().matches("\\d+") && categories.containsKey(Integer.valueOf(id.trim()))) {
				perCategory.add(id.trim(), estimate(Integer.parseInt(id.trim()), from, until, km, insurance));
			}
		}
		JsonObject parameters = new JsonObject();
		parameters.addProperty("customerId", customerId);
		parameters.addProperty("from", local(from));
		parameters.addProperty("until", local(until));
		parameters.addProperty("km", km);
		parameters.addProperty("insurance", insurance);
		JsonObject result = new JsonObject();
		result.add("parameters", parameters);
		result.add("estimatesPerCategory", perCategory);
		return result;
	}

	/** One FeatureCollection per asked location that has a fence; rings are [longitude, latitude]. */
	private JsonObject geoFences(Map<String, String> q) {
		JsonArray collections = new JsonArray();
		for (String id : q.getOrDefault("locationIds", "").split(",")) {
			JsonObject location = id.trim().matches("\\d+") ? locations.get(Integer.valueOf(id.trim())) : null;
			if (location == null || !location.has("geoFence")) {
				continue;
			}
			JsonObject geometry = new JsonObject();
			geometry.addProperty("type", "Polygon");
			geometry.add("coordinates", location.get("geoFence"));
			JsonObject properties = new JsonObject();
			properties.add("locationId", location.get("id"));
			JsonObject feature = new JsonObject();
			feature.addProperty("type", "Feature");
			feature.add("geometry", geometry);
			feature.add("properties", properties);
			JsonArray features = new JsonArray();
			features.add(feature);
			JsonObject collection = new JsonObject();
			collection.addProperty("type", "FeatureCollection");
			collection.add("features", features);
			collections.add(collection);
		}
		return list(collections, null);
	}

	// ---------------------------------------------------------------- booking

	/**
	 * Works out the offers of a request at once: the reservation's own item for a change request,
	 * the asked item, or every item at the asked location (of the asked category) that is free in
	 * the window. Each offer carries the checks of the provider's reservation parameters.
	 */
	private int reservationRequest(JsonObject user, JsonObject body) {
		requests.add(body);
		JsonObject customer = customer(user, body.get("customerId").getAsInt());
		long from = date(string(body, "from"), "from"), until = date(string(body, "until"), "until");
		if (until <= from) {
			throw new Failure(400, -10205032, "The end lies before the start");
		}
		if (!isActive(customer)) {
			throw new Failure(400, -1, "Customer " + customer.get("name").getAsString() + " is not active");
		}
		Reservation changed = body.has("reservationId") ? reservation(user, body.get("reservationId").getAsInt()) : null;
		List<JsonObject> candidates = new ArrayList<>();
		if (changed != null) {
			candidates.add(items.get(changed.itemId));
		} else if (body.has("itemId")) {
			JsonObject item = items.get(body.get("itemId").getAsInt());
			if (item == null || !locationsOf(user).contains(locations.get(item.get("locationId").getAsInt()))) {
				throw new Failure(400, -10205012, "No item " + body.get("itemId"));
			}
			candidates.add(item);
		} else if (body.has("locationId") && locationsOf(user).contains(locations.get(body.get("locationId").getAsInt()))) {
			for (JsonObject item : itemsAt(body.get("locationId").getAsInt())) {
				if (!body.has("categoryId") || item.get("categoryId").getAsInt() == body.get("categoryId").getAsInt()) {
					candidates.add(item);
				}
			}
		} else {
			throw new Failure(400, -10205012, "The request names no item and no location of this provider");
		}
		int requestId = nextRequestId++;
		List<Offer> list = new ArrayList<>();
		for (JsonObject item : candidates) {
			if (!isFree(item.get("id").getAsInt(), from, until, changed == null ? null : changed.id)) {
				continue;
			}
			Offer offer = new Offer();
			offer.id = nextOfferId++;
			offer.requestId = requestId;
			offer.itemId = item.get("id").getAsInt();
			offer.customerId = customer.get("id").getAsInt();
			offer.reservationId = changed == null ? null : changed.id;
			offer.username = user.get("username").getAsString();
			offer.driverId = string(body, "driverId");
			offer.bookingTypeId = body.has("reservationType") ? body.get("reservationType").getAsInt() : -1;
			offer.from = from;
			offer.until = until;
			check(offer, reservationParameter(provider(user)), item, changed);
			list.add(offer);
			offers.put(offer.id, offer);
		}
		offersByRequest.put(requestId, list);
		requestUsers.put(requestId, user.get("username").getAsString());
		return requestId;
	}

	private void check(Offer offer, JsonObject parameter, JsonObject item, Reservation changed) {
		long now = System.currentTimeMillis();
		long minutes = (offer.until - offer.from) / MINUTE;
		int maximumDuration = parameter.get("durationMaximum").getAsInt(), maximumBegin = parameter.get("restrictionsMaximum").getAsInt();
		boolean startMoved = changed == null || changed.from != offer.from;
		offer.checks.put("beginMinimum", startMoved && offer.from < now - parameter.get("minutesPerUnit").getAsInt() * MINUTE ? NOT_OK : OK);
		offer.checks.put("beginMaximum", maximumBegin > 0 && offer.from > now + maximumBegin * MINUTE ? NOT_OK : OK);
		offer.checks.put("durationMinimum", minutes < parameter.get("durationMinimum").getAsInt() ? NOT_OK : OK);
		offer.checks.put("durationMaximum", maximumDuration > 0 && minutes > maximumDuration ? NOT_OK : OK);
		if (item.has("notAllowedCustomerIds") && item.getAsJsonArray("notAllowedCustomerIds").contains(new JsonPrimitive(offer.customerId))) {
			offer.checks.put("itemNormallyNotAllowedForCustomer", WARNING);
		}
		String summary = offer.checks.containsValue(NOT_OK) ? NOT_OK : offer.checks.containsValue(WARNING) ? WARNING : OK;
		Map<String, String> ordered = new LinkedHashMap<>();
		ordered.put("summary", summary);
		ordered.putAll(offer.checks);
		offer.checks = ordered;
	}

	private JsonObject reservationOffers(JsonObject user, Map<String, String> q) {
		int requestId = Integer.parseInt(q.get("requestId"));
		if (!user.get("username").getAsString().equals(requestUsers.get(requestId))) {
			throw new Failure(404, -1, "No reservation request " + q.get("requestId"));
		}
		JsonArray array = new JsonArray();
		for (Offer offer : offersByRequest.get(requestId)) {
			JsonObject item = items.get(offer.itemId);
			JsonObject location = locations.get(item.get("locationId").getAsInt());
			int gap = reservationParameter(provider(user)).get("reservationGap").getAsInt();
			JsonObject o = new JsonObject();
			o.addProperty("id", offer.id);
			o.add("item", itemJson(item));
			o.add("category", categoryJson(item.get("categoryId").getAsInt()));
			o.add("location", locationJson(location));
			o.add("city", cities.get(location.get("cityId").getAsInt()));
			o.addProperty("fromUtc", utc(offer.from));
			o.addProperty("untilUtc", utc(offer.until));
			o.addProperty("fromWithGapUtc", utc(offer.from - gap * MINUTE));
			o.addProperty("untilWithGapUtc", utc(offer.until + gap * MINUTE));
			o.addProperty("fixed", false);
			o.addProperty("classbooked", false);
			o.addProperty("shouldInsertIgnoreReason", false);
			o.add("reservationsThatWillBeCancelled", new JsonArray());
			o.add("checkResult", GSON.toJsonTree(offer.checks));
			o.addProperty("from", local(offer.from));
			o.addProperty("until", local(offer.until));
			array.add(o);
		}
		return list(array, null);
	}

	private Offer offerFor(JsonObject user, JsonObject body) {
		Offer offer = offers.get(body.get("offerId").getAsInt());
		if (offer == null || !offer.username.equals(user.get("username").getAsString())) {
			throw new Failure(400, -10205012, "No offer " + body.get("offerId"));
		}
		if (offer.checks.get("summary").equals(NOT_OK)) {
			throw new Failure(400, -10205105, "The offer's check results are not ok");
		}
		if (offer.checks.containsValue(WARNING) && isBlank(string(body, "callcenterComment"))) {
			throw new Failure(400, -10205053, "A call center comment is needed");
		}
		if (body.has("availableForRideSharing") && body.get("availableForRideSharing").getAsBoolean() && isBlank(string(body, "destination"))) {
			throw new Failure(400, -10205106, "Ride sharing needs a destination");
		}
		if ("TripInsurance".equals(string(body, "insuranceType")) && !customers.get(offer.customerId).has("insurancePackageName")) {
			throw new Failure(400, -10205054, "The customer has no insurance package");
		}
		if (!isFree(offer.itemId, offer.from, offer.until, offer.reservationId)) {
			throw new Failure(409, -10205014, "The item is no longer free at that time");
		}
		return offer;
	}

	/** Copies what the app sends in PostReservationData into the reservation. */
	private static void apply(Reservation r, Offer offer, JsonObject body) {
		r.itemId = offer.itemId;
		r.from = offer.from;
		r.until = offer.until;
		r.bookingTypeId = offer.bookingTypeId;
		r.driverId = body.has("driver") ? string(body.getAsJsonObject("driver"), "id") : offer.driverId;
		for (String key : new String[]{"availableForRideSharing", "destination", "smartcard", "suppressSendingOfMessages", "freeDriver",
				"tempPin", "internalRemark", "externalRemark", "insuranceType", "callcenterComment", "customFieldValues"}) {
			if (body.has(key)) {
				r.data.add(key, body.get(key));
			} else {
				r.data.remove(key);
			}
		}
		r.changed = System.currentTimeMillis();
	}

	private int postReservation(JsonObject user, JsonObject body) {
		Offer offer = offerFor(user, body);
		if (offer.reservationId != null) {
			throw new Failure(400, -10205012, "Offer " + offer.id + " changes reservation " + offer.reservationId);
		}
		JsonObject customer = customers.get(offer.customerId);
		if (customer.has("paymentErrorCode")) {
			throw new Failure(402, customer.get("paymentErrorCode").getAsInt(), "The payment was declined");
		}
		Reservation r = new Reservation();
		r.id = nextReservationId++;
		r.customerId = offer.customerId;
		r.username = offer.username;
		apply(r, offer, body);
		r.created = r.changed;
		reservations.put(r.id, r);
		return r.id;
	}

	private void putReservation(JsonObject user, Reservation r, JsonObject body) {
		Offer offer = offerFor(user, body);
		if (offer.reservationId == null || offer.reservationId != r.id || r.cancelled) {
			throw new Failure(400, -10205012, "Offer " + offer.id + " is not a change of reservation " + r.id);
		}
		boolean begun = !r.usage.equals(NOT_IN_USE_YET) || System.currentTimeMillis() >= r.from;
		String insurance = r.data.has("insuranceType") ? r.data.get("insuranceType").getAsString() : "NoInsurance";
		if (begun && body.has("insuranceType") && !body.get("insuranceType").getAsString().equals(insurance)) {
			throw new Failure(400, -10205104, "The insurance cannot change once the reservation has begun");
		}
		apply(r, offer, body);
	}

	/** Revoking needs a call center comment within revokeDistance minutes of the start. */
	private void deleteReservation(Reservation r, String callcenterComment) {
		long now = System.currentTimeMillis();
		if (r.cancelled || !r.usage.equals(NOT_IN_USE_YET) || now >= r.from) {
			throw new Failure(400, -10205033, "Reservation " + r.id + " can no longer be revoked");
		}
		int revokeDistance = reservationParameter(provider(users.get(r.username))).get("revokeDistance").getAsInt();
		if (r.from - now < revokeDistance * MINUTE && isBlank(callcenterComment)) {
			throw new Failure(400, -10205053, "Revoking this close to the start needs a call center comment");
		}
		r.cancelled = true;
		if (callcenterComment != null) {
			r.data.addProperty("callcenterComment", callcenterComment);
		}
		r.changed = now;
	}

	private Reservation reservation(JsonObject user, int id) {
		Reservation r = reservations.get(id);
		if (r == null || !user.getAsJsonArray("customerIds").contains(new JsonPrimitive(r.customerId))) {
			throw new Failure(404, -1, "No reservation " + id);
		}
		return r;
	}

	private static List<Reservation> sorted(Collection<Reservation> all, boolean newestFirst) {
		List<Reservation> list = new ArrayList<>(all);
		Comparator<Reservation> byStart = Comparator.comparingLong(r -> r.from);
		list.sort(newestFirst ? byStart.reversed() : byStart);
		return list;
	}

	/**
	 * The user's reservations, newest first; cancelled ones only when excludeCancelled=false is
	 * asked, as the change poll does.
	 */
	private JsonObject reservationList(JsonObject user, Map<String, String> q) {
		Integer customerId = q.containsKey("customerId") ? customer(user, Integer.parseInt(q.get("customerId"))).get("id").getAsInt() : null;
		boolean withCancelled = "false".equals(q.get("excludeCancelled"));
		long changedSince = q.containsKey("onlyWithChangesWithinLastXSeconds")
				? System.currentTimeMillis() - Long.parseLong(q.get("onlyWithChangesWithinLastXSeconds")) * 1000 : Long.MIN_VALUE;
		JsonArray array = new JsonArray();
		for (Reservation r : sorted(reservations.values(), true)) {
			if (user.getAsJsonArray("customerIds").contains(new JsonPrimitive(r.customerId))
					&& (customerId == null || r.customerId == customerId) && (withCancelled || !r.cancelled) && r.changed >= changedSince) {
				array.add(render(r));
			}
		}
		return list(array, q);
	}

	private String usageState(Reservation r) {
		boolean over = System.currentTimeMillis() > r.until;
		if (r.usage.equals(IN_USE)) {
			return over ? "CurrentlyInUseAndDelayed" : IN_USE;
		}
		if (r.usage.equals(NOT_IN_USE_YET)) {
			return over ? "HasNeverBeenUsedAndUsageTimeIsOver" : NOT_IN_USE_YET;
		}
		return r.usage;
	}

	private JsonObject render(Reservation r) {
		JsonObject item = items.get(r.itemId);
		JsonObject location = locations.get(item.get("locationId").getAsInt());
		JsonObject customer = customers.get(r.customerId);
		JsonObject user = users.get(r.username);
		JsonObject provider = provider(user);
		JsonObject o = new JsonObject();
		o.addProperty("id", r.id);
		o.addProperty("fromUtc", utc(r.from));
		o.addProperty("untilUtc", utc(r.until));
		o.addProperty("from", local(r.from));
		o.addProperty("until", local(r.until));
		o.add("deviceCapabilities", item.get("deviceCapabilities"));
		o.add("item", itemJson(item));
		o.add("kind", provider.getAsJsonArray("kinds").get(0));
		o.add("category", categoryJson(item.get("categoryId").getAsInt()));
		o.add("location", locationJson(location));
		o.add("city", cities.get(location.get("cityId").getAsInt()));
		o.add("customer", customerJson(customer));
		JsonObject bookingType = null;
		for (JsonElement type : provider.getAsJsonArray("bookingTypes")) {
			if (bookingType == null && type.getAsJsonObject().get("isDefault").getAsBoolean() || type.getAsJsonObject().get("id").getAsInt() == r.bookingTypeId) {
				bookingType = type.getAsJsonObject();
			}
		}
		o.add("bookingType", bookingType);
		o.add("creationSystemuser", user.get("systemuser"));
		o.add("systemuser", user.get("systemuser"));
		for (String flag : new String[]{"fixed", "free", "classBooked", "warningRight", "immovableTimestampReached", "spontaneous"}) {
			o.addProperty(flag, false);
		}
		o.add("driver", driver(customer, r.driverId));
		o.addProperty("tan", String.format("%04d", r.id * 7919 % 10000));
		o.addProperty("availableForRideSharing", false);
		o.addProperty("suppressSendingOfMessages", false);
		o.addProperty("insuranceType", "NoInsurance");
		r.data.entrySet().forEach(entry -> o.add(entry.getKey(), entry.getValue()));
		boolean insured = o.get("insuranceType").getAsString().equals("TripInsurance");
		if (insured) {
			o.add("insurancePackageName", customer.get("insurancePackageName"));
		}
		o.addProperty("creationTimeStampUtc", utc(r.created));
		o.addProperty("lastChangedTimeStampUtc", utc(r.changed));
		if (r.cancelled) {
			o.addProperty("state", "Cancelled");
		}
		o.addProperty("usageState", usageState(r));
		double price = estimate(item.get("categoryId").getAsInt(), r.from, r.until, 0, insured).get("total").getAsDouble();
		o.addProperty("priceAsBooked", price);
		o.addProperty("actualPrice", price);
		if (provider.get("reservationBehaviour").getAsBoolean()) {
			JsonObject behaviour = new JsonObject();
			behaviour.addProperty("utcTimeWhenCarCanBeOpened", utc(r.from - 15 * MINUTE));
			behaviour.addProperty("reservationUnitInMinutes", reservationParameter(provider).get("minutesPerUnit").getAsInt());
			behaviour.addProperty("utcTimeUntilRevokePossible", utc(r.from - 15 * MINUTE));
			behaviour.addProperty("shorteningAfterTripFinished", "NoShortening");
			o.add("behaviour", behaviour);
		}
		return o;
	}

	// ---------------------------------------------------------------- usage and questions

	/**
	 * Open puts the usage in use, close ends it; Default opens a closed and closes an open one. The
	 * device takes only the actions it supports; one that does not report back leaves the state.
	 */
	private void virtualCardSwipe(JsonObject user, JsonObject body) {
		Reservation r = reservation(user, body.get("reservationId").getAsInt());
		String action = body.get("action").getAsString();
		JsonObject item = items.get(r.itemId);
		long now = System.currentTimeMillis();
		if (!user.getAsJsonObject("systemuser").get("hasVirtualCardSwipeRight").getAsBoolean()) {
			throw new Failure(403, -1, "No right to open vehicles");
		}
		if (item.has("deviceOnline") && !item.get("deviceOnline").getAsBoolean()) {
			throw new Failure(400, -10300100, "No device answers for item " + r.itemId);
		}
		if (!item.getAsJsonObject("deviceCapabilities").getAsJsonArray("supportedVscActions").contains(new JsonPrimitive(action))) {
			throw new Failure(400, -1, "The device of item " + r.itemId + " does not support " + action);
		}
		boolean reports = !item.has("deviceReports") || item.get("deviceReports").getAsBoolean();
		boolean open = action.equals("OnlyOpen") || action.equals("Default") && !r.usage.equals(IN_USE);
		if (open) {
			if (r.cancelled || r.usage.equals(ENDED) || now >= r.until || now < r.from - 15 * MINUTE) {
				throw new Failure(400, -1, "Reservation " + r.id + " cannot be opened now");
			}
			r.usage = reports ? IN_USE : r.usage;
		} else if (r.usage.equals(IN_USE)) {
			r.usage = reports ? ENDED : r.usage;
			r.usageEnded = now;
		} else if (!r.usage.equals(ENDED)) {
			throw new Failure(400, -1, "Reservation " + r.id + " is not open");
		}
		r.changed = now;
		JsonObject swipe = body.deepCopy();
		swipe.addProperty("usageState", r.usage);
		swipes.add(swipe);
	}

	private JsonArray questionDefinitions(JsonObject user, Map<String, String> q) {
		Reservation r = reservation(user, Integer.parseInt(q.get("reservationId")));
		JsonArray list = new JsonArray();
		for (JsonElement element : questionDefinitions) {
			JsonObject definition = element.getAsJsonObject();
			if (definition.get("provider").equals(user.get("provider")) && definition.getAsJsonArray("categoryIds").contains(items.get(r.itemId).get("categoryId"))) {
				list.add(strip(definition, "provider", "categoryIds"));
			}
		}
		if (list.isEmpty()) {
			throw new Failure(404, -1, "No questions for reservation " + r.id);
		}
		return list;
	}

	// ---------------------------------------------------------------- JSON helpers

	private static JsonObject itemJson(JsonObject item) {
		return strip(item, "categoryId", "deviceCapabilities", "deviceOnline", "deviceReports", "notAllowedCustomerIds");
	}

	private JsonObject categoryJson(int id) {
		return strip(categories.get(id), "tariff");
	}

	private static JsonObject locationJson(JsonObject location) {
		return strip(location, "provider", "freeFloating", "geoFence");
	}

	private static JsonObject strip(JsonObject o, String... keys) {
		JsonObject copy = o.deepCopy();
		for (String key : keys) {
			copy.remove(key);
		}
		return copy;
	}

	/** A ListResponse, paged by limit and offset when the query has them. */
	private static JsonObject list(JsonArray all, Map<String, String> q) {
		int offset = q != null && q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
		int limit = q != null && q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
		JsonArray page = new JsonArray();
		for (int i = offset; i < all.size() && page.size() < limit; i++) {
			page.add(all.get(i));
		}
		JsonObject response = new JsonObject();
		response.add("listData", page);
		response.addProperty("maxCount", all.size());
		return response;
	}

	private static JsonObject json(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	private static String string(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	private static double round(double amount) {
		return Math.round(amount * 100) / 100.0;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	/** Query and body dates: the device-local pattern the app's Tools and DateTypeAdapter write. */
	private static long date(String text, String name) {
		try {
			return new SimpleDateFormat(DATE_PATTERN).parse(text).getTime();
		} catch (ParseException | NullPointerException e) {
			throw new Failure(400, -1, "Missing or unreadable date " + name + ": " + text);
		}
	}

	private static String local(long time) {
		return new SimpleDateFormat(DATE_PATTERN).format(new Date(time));
	}

	private static String utc(long time) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	/** A plain grey rectangle of the size with a darker frame. */
	private static byte[] placeholder(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(0x9E9E9E));
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(new Color(0x616161));
		graphics.drawRect(0, 0, width - 1, height - 1);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
