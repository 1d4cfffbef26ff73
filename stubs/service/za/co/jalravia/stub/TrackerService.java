/*
 * Stand-in for the Tracker web service (<url>/Mobile.svc/JSON/<Method>), which cannot be had here.
 * It answers, over HTTP on this machine, every method that a screen of the app calls, from the
 * in-memory data set of TrackerData: GET <url><Method>?<form params>, or POST <url><Method> with a
 * JSON body; replies are JSON, a failure is {"e":"<message>"} and a token it does not know gets
 * {"e":"Token session has expired."}. Accounts: demo / demo123 (seven vehicles), solo / solo123
 * (one vehicle).
 * On the same host and port it also stands in for the ArcGIS geometry service's distance operation
 * (GET {@link #GEOMETRY_PATH}distance), which the map's FIND mode asks and which can't be had here:
 * the geodesic distance between two points on WGS84, computed with esri-geometry-api's
 * GeometryEngine; a request it can't read gets {"error":{"code":400,"message":...}}.
 */
package za.co.jalravia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.jalravia.stub.TrackerData.Pos;
import za.co.jalravia.stub.TrackerData.Rec;
import za.co.jalravia.stub.TrackerData.Vehicle;
import za.co.jalravia.utils.DateUtil;

public class TrackerService {

	/** The app's own setting, read from the project root. */
	public static final String PROPERTIES_FILE = "src/main/res/raw/tracker.properties";
	public static final String PROPERTY_URL = "za.co.jalravia.mobiconnect.url";
	static final String VERSION = "1.0.0.0";

	/** Where tests reset the data set and read what was recorded, outside the service's path. */
	static final String CONTROL_PATH = "/stub/";

	/** Where the geometry service's operations stand, as on an ArcGIS server. */
	static final String GEOMETRY_PATH = "/ArcGIS/rest/services/Geometry/GeometryServer/";

	/** The linear units that the distance operation answers in, by WKID, in metres. */
	private static final Map<Integer, Double> LINEAR_UNITS = Map.of(9001, 1.0, 9036, 1000.0, 9002, 0.3048, 9093, 1609.344,
			9030, 1852.0);

	private static String url;
	private static String control;
	private static String basePath;
	private static TrackerData data;
	private static final Map<String, String> tokens = new HashMap<String, String>();
	private static final List<JSONObject> reportRequests = new ArrayList<JSONObject>();
	private static final List<JSONObject> deviceEntries = new ArrayList<JSONObject>();

	/** A failure that the service reports as {"e": message}. */
	private static class Failure extends Exception {
		Failure(String message) {
			super(message);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// //////// START / RESET /////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/** Runs the service on the URL of the given argument, or else of the app's setting. */
	public static void main(String[] args) throws Exception {
		System.out.println("Tracker service stand-in on " + (args.length > 0 ? start(args[0]) : start()));
	}

	/** Starts on the URL of the app's setting (see {@link #PROPERTIES_FILE}). */
	public static synchronized String start() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(PROPERTIES_FILE)) {
			properties.load(in);
		}
		return start(properties.getProperty(PROPERTY_URL));
	}

	/**
	 * Binds on the host and port of the URL and answers under its path, seeded now, and returns
	 * the URL (with the bound port if 0 was asked). When it already runs there, from this or
	 * another class loader (each Robolectric sandbox loads this class anew) or process, it changes
	 * nothing: the calls below reach that one over HTTP, through CONTROL_PATH.
	 */
	public static synchronized String start(String aUrl) throws IOException {
		if (url == null) {
			URI uri = URI.create(aUrl);
			int port = uri.getPort() == -1 ? 80 : uri.getPort();
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), port), 0);
				server.createContext("/", TrackerService::handle);
				basePath = uri.getPath();
				port = server.getAddress().getPort();
				seed();
				server.start();
			} catch (BindException e) {
				// Already running there
			}
			url = uri.getScheme() + "://" + uri.getHost() + ":" + port + uri.getPath();
			control = uri.getScheme() + "://" + uri.getHost() + ":" + port + CONTROL_PATH;
		}
		return url;
	}

	public static synchronized String url() {
		return url;
	}

	/** Puts the data set back to its seed, placed relative to now, and forgets tokens and records. */
	public static void reset() {
		control("reset");
	}

	/** The report requests accepted since the seed: Username, ReportID, ReportName, EmailAddress, Parameters (name to value). */
	public static List<JSONObject> reportRequests() {
		return list(control("reportRequests"));
	}

	/** The device entries recorded since the seed: the request's parameters without the token, plus Username. */
	public static List<JSONObject> deviceEntries() {
		return list(control("deviceEntries"));
	}

	private static String control(String name) {
		try {
			try (InputStream in = new URL(control + name).openConnection().getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Tracker service stand-in not started", e);
		}
	}

	private static List<JSONObject> list(String json) {
		try {
			JSONArray array = new JSONArray(json);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getJSONObject(i));
			}
			return list;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized String seed() {
		try {
			data = new TrackerData(now());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		tokens.clear();
		reportRequests.clear();
		deviceEntries.clear();
		return "";
	}

	/** The real time: in a Robolectric sandbox, System.currentTimeMillis() gives its paused clock. */
	private static long now() {
		return Instant.now().toEpochMilli();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// //////// HTTP //////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = HttpURLConnection.HTTP_OK;
		String body;
		if (path.startsWith(CONTROL_PATH)) {
			synchronized (TrackerService.class) {
				String name = path.substring(CONTROL_PATH.length());
				body = name.equals("reset") ? seed()
						: new JSONArray(name.equals("reportRequests") ? reportRequests : deviceEntries).toString();
			}
		} else if (path.equals(GEOMETRY_PATH + "distance")) {
			body = distance(exchange);
		} else if (!path.startsWith(basePath)) {
			status = HttpURLConnection.HTTP_NOT_FOUND;
			body = "Not Found";
		} else {
			try {
				body = answer(path.substring(basePath.length()), params(exchange)).toString();
			} catch (Failure e) {
				body = error(e.getMessage());
			} catch (Exception e) {
				body = error("Invalid parameters: " + e.getMessage());
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == HttpURLConnection.HTTP_OK ? "application/json; charset=utf-8" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The JSON body of a POST, or else the query's form parameters. */
	private static JSONObject params(HttpExchange exchange) throws IOException, JSONException {
		JSONObject params = new JSONObject();
		if ("POST".equals(exchange.getRequestMethod())) {
			params = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} else if (exchange.getRequestURI().getRawQuery() != null) {
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params;
	}

	/**
	 * The geometry service's distance operation, for two points in WGS84 (sr 4326), measured
	 * geodesically: {"distance": number} in the linear unit of distanceUnit.
	 */
	private static String distance(HttpExchange exchange) {
		try {
			JSONObject q = params(exchange);
			Double metres = LINEAR_UNITS.get(q.getInt("distanceUnit"));
			if (q.getInt("sr") != 4326 || !q.getBoolean("geodesic") || metres == null) {
				throw new IllegalArgumentException("Only geodesic distances between WGS84 points, in a linear unit");
			}
			double distance = GeometryEngine.geodesicDistanceOnWGS84(point(q.getString("geometry1")), point(q.getString("geometry2")));
			return new JSONObject().put("distance", distance / metres).toString();
		} catch (Exception e) {
			return "{\"error\":{\"code\":400,\"message\":" + JSONObject.quote("Unable to complete operation: " + e.getMessage()) + "}}";
		}
	}

	/** A point from {"geometryType": "esriGeometryPoint", "geometry": {"x": ..., "y": ...}}. */
	private static Point point(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		if (!"esriGeometryPoint".equals(o.getString("geometryType"))) {
			throw new IllegalArgumentException("Not a point: " + json);
		}
		return new Point(o.getJSONObject("geometry").getDouble("x"), o.getJSONObject("geometry").getDouble("y"));
	}

	private static String error(String message) {
		try {
			return new JSONObject().put("e", message).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// //////// METHODS ///////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////

	private static synchronized Object answer(String method, JSONObject q) throws Exception {
		long now = now();
		Vehicle v;
		Rec r;
		switch (method) {
		case "GetSecurityToken": {
			String user = q.optString("p_sUsername");
			if (!q.optString("p_sPassword").equals(data.passwords.get(user))) {
				throw new Failure("Invalid username or password.");
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, user);
			return d(token);
		}
		case "GetAssemblyVersion":
			return d(VERSION);
		case "CreateMobiConsumerDeviceEntry": {
			String user = user(q);
			q.getLong("p_CustomerVehicleID");
			for (String key : new String[] { "p_sApplicationPlatform", "p_sOperatingSystemInfo", "p_sApplicationVersion",
					"p_sDeviceManufacturer", "p_sDeviceModel", "p_sBrandedProduct" }) {
				q.getString(key);
			}
			q.remove("p_uiTokenID");
			deviceEntries.add(q.put("Username", user));
			return d(true);
		}
		case "GetEmergencyNumbers": {
			user(q);
			JSONObject numbers = data.emergencyNumbers.get(q.getLong("p_liCustomerVehicleID"));
			if (numbers == null) {
				throw new Failure("No emergency numbers for vehicle " + q.getString("p_liCustomerVehicleID"));
			}
			return numbers;
		}
		case "GetUserAccess":
			user(q);
			return data.userAccess;
		case "GetExpenseTypes":
			user(q);
			return data.expenseTypes;
		case "GetLastKnownVehiclePosition": {
			String user = user(q);
			JSONArray a = new JSONArray();
			for (Vehicle each : data.vehicles.values()) {
				if (each.owner.equals(user)) {
					data.advance(each, now);
					a.put(TrackerData.vehicleJson(each));
				}
			}
			return a;
		}
		case "GetLastKnownVehiclePositionByID":
			v = vehicle(q, "p_CustomerVehicleID");
			data.advance(v, now);
			return new JSONArray().put(TrackerData.vehicleJson(v));
		case "SetAlias":
			v = vehicle(q, "p_liCustomerVehicleID");
			v.alias = q.getString("p_sAlias");
			return d(true);
		case "SetOdo": {
			v = vehicle(q, "p_liCustomerVehicleID");
			int value = q.getInt("p_iValue");
			if (value < 0) {
				throw new Failure("Invalid odometer value " + value);
			}
			data.advance(v, now);
			Pos p = TrackerData.last(v);
			data.add(v, now, p.lat, p.lon, p.speed, p.heading, value, p.events);
			return d(true);
		}
		case "GetTrips":
			v = vehicle(q, "p_liCustomerVehicleID");
			return TrackerData.between(data.trips, v.id, date(q, "p_dtStartGMT"), endDate(q, "p_dtStartGMT", "p_dtEndGMT"));
		case "GetExpenses":
			v = vehicle(q, "p_liCustomerVehicleID");
			return TrackerData.between(data.expenses, v.id, date(q, "p_dtStartGMT"), endDate(q, "p_dtStartGMT", "p_dtEndGMT"));
		case "UnitPlayBack": {
			v = vehicle(q, "p_liCustomerVehicleID");
			long from = date(q, "p_dtStartGMT"), to = endDate(q, "p_dtStartGMT", "p_dtEndGMT");
			JSONArray a = new JSONArray();
			for (Pos p : v.track) {
				if (p.t >= from && p.t <= to) {
					a.put(TrackerData.positionJson(v, p));
				}
			}
			return a;
		}
		case "UpdateTripClassification": {
			v = vehicle(q, "p_liCustomerVehicleID");
			r = trip(v, q);
			boolean isPrivate = q.getBoolean("p_bIsPrivate");
			r.json.put("IsPrivateTrip", isPrivate).put("Note", q.getString("p_sNote"));
			return d(true);
		}
		case "CreateNamedTrip":
		case "UpdateNamedLogBookTrip": {
			v = vehicle(q, "p_liCustomerVehicleID");
			r = trip(v, q);
			boolean create = method.startsWith("Create");
			boolean isPrivate = q.getBoolean("p_bIsPrivateTrip");
			boolean autoRoute = q.getBoolean(create ? "p_bCreateAutoRoute" : "p_bUpdateAutoRoute");
			String note = q.getString("p_sNamedTripNote");
			name(r.json, "StartLocation", "NamingSourceID", q.optString("p_sStartPointName", null));
			name(r.json, "EndLocation", "NamingDestinationID", q.optString("p_sEndPointName", null));
			r.json.put("IsPrivateTrip", isPrivate).put("Note", note);
			if (autoRoute && r.json.getLong("AutoRouteID") == 0) {
				r.json.put("AutoRouteID", data.newId());
			}
			return d(true);
		}
		case "DeleteNamedLogBookTrip": {
			v = vehicle(q, "p_liCustomerVehicleID");
			r = trip(v, q);
			boolean start = q.getBoolean("p_bDeleteStartPointName"), end = q.getBoolean("p_bDeleteEndPointName");
			if (q.getBoolean("p_bDeleteAutoRoute")) {
				r.json.put("AutoRouteID", 0);
			}
			name(r.json, "StartLocation", "NamingSourceID", start ? "" : null);
			name(r.json, "EndLocation", "NamingDestinationID", end ? "" : null);
			return d(true);
		}
		case "CreateExpense":
		case "UpdateExpense": {
			v = vehicle(q, "p_liCustomerVehicleID");
			boolean create = method.startsWith("Create");
			r = create ? null : expense(v, q);
			int type = q.getInt("p_iExpenseTypeID");
			double quantity = q.getDouble("p_fQuantity"), cost = q.getDouble("p_dCost");
			long odometer = q.getLong("p_iOdoReading"), t = date(q, "p_dtTimeStampGMT");
			if (type < 1 || type >= TrackerData.EXPENSE_TYPES.length || quantity < 0 || cost < 0) {
				throw new Failure("Invalid expense type, quantity or cost");
			}
			long id = create ? data.newId() : r.json.getLong("ExpenseID");
			JSONObject json = data.expense(id, v.id, type, q.optString("p_sExpenseNote"), quantity, cost, odometer, t);
			if (create) {
				TrackerData.rec(data.expenses, v.id, t, json);
			} else {
				r.t = t;
				r.json = json;
			}
			return d(create ? id : true);
		}
		case "DeleteExpense":
			v = vehicle(q, "p_liCustomerVehicleID");
			data.expenses.remove(expense(v, q));
			return d(true);
		case "GetOdo":
			v = vehicle(q, "p_liCustomerVehicleID");
			return d(TrackerData.odometerAt(v, date(q, "p_dtTimestampGMT")));
		case "GetCustomerVehicleNotifications":
			v = vehicle(q, "p_iCustomerVehicleID");
			q.getString("p_uiApplicationID");
			return slot(v, q);
		case "SetupCustomerVehicleNotificationsMaintainDefaults": {
			v = vehicle(q, "p_iCustomerVehicleID");
			q.getString("p_uiApplicationID");
			JSONArray slot = slot(v, q);
			JSONObject active = q.getJSONObject("p_NotificationEventNameList");
			for (Iterator<String> names = active.keys(); names.hasNext();) {
				String name = names.next();
				if (!java.util.Arrays.asList(TrackerData.NOTIFICATION_EVENTS).contains(name)) {
					throw new Failure("Unknown notification event " + name);
				}
				active.getBoolean(name);
			}
			// Contact details left out clear the slot, and a cleared slot has no active event
			String cell = q.optString("p_sCellPhoneNumber"), email = q.optString("p_sEmailAddress");
			for (int i = 0; i < slot.length(); i++) {
				JSONObject event = slot.getJSONObject(i);
				boolean isActive = active.has(event.getString("NotificationName"))
						? active.getBoolean(event.getString("NotificationName")) : event.getBoolean("IsActive");
				event.put("CellphoneNumber", cell).put("EmailAddress", email)
						.put("IsActive", isActive && !(cell.isEmpty() && email.isEmpty()));
			}
			return d(true);
		}
		case "GetReports":
			vehicle(q, "p_liCustomerVehicleID");
			return data.reports;
		case "RequestReport":
			return requestReport(q);
		default:
			throw new Failure("Unknown method " + method);
		}
	}

	/** Checks the report, the address and every parameter of the report, then records the request. */
	private static Object requestReport(JSONObject q) throws Exception {
		String user = user(q);
		JSONObject report = null;
		for (int i = 0; i < data.reports.length(); i++) {
			if (data.reports.getJSONObject(i).getInt("ReportID") == q.getInt("p_iReportID")) {
				report = data.reports.getJSONObject(i);
			}
		}
		if (report == null) {
			throw new Failure("Unknown report " + q.getString("p_iReportID"));
		}
		String email = q.optString("p_sEmailAddress");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Failure("Invalid email address " + email);
		}
		JSONObject values = q.getJSONObject("p_ReportParametersIDWithValue");
		JSONArray params = report.getJSONArray("ReportParameterList");
		if (values.length() != params.length()) {
			throw new Failure("The report takes " + params.length() + " parameters");
		}
		JSONObject named = new JSONObject();
		for (int i = 0; i < params.length(); i++) {
			String name = params.getJSONObject(i).getString("ParameterName");
			String value = values.optString(params.getJSONObject(i).getString("ReportParameterID"));
			boolean valid = !value.isEmpty() && !value.equals("0");
			if (name.equals("VehicleID")) {
				Vehicle v = valid ? data.vehicles.get(Long.parseLong(value)) : null;
				valid = v != null && v.owner.equals(user);
			} else if (name.equals("VehicleRegistration")) {
				valid = false;
				for (Vehicle v : data.vehicles.values()) {
					valid |= v.owner.equals(user) && v.registration.equals(value);
				}
			} else if (name.equals("LoginID")) {
				valid = value.equals(q.getString("p_uiTokenID"));
			} else if (name.endsWith("Date")) {
				// ReportWindow sends them in the service's pattern, in the device's zone
				DateFormat local = DateUtil.newWSDateFormat();
				local.setTimeZone(TimeZone.getDefault());
				valid = local.parse(value, new ParsePosition(0)) != null;
			}
			if (!valid) {
				throw new Failure("Invalid value for " + name + ": " + value);
			}
			named.put(name, value);
		}
		if (named.has("StartDate") && named.has("EndDate") && named.getString("EndDate").compareTo(named.getString("StartDate")) < 0) {
			throw new Failure("The end date is before the start date");
		}
		reportRequests.add(TrackerData.o("Username", user, "ReportID", report.getInt("ReportID"),
				"ReportName", report.getString("ReportName"), "EmailAddress", email, "Parameters", named));
		return d(true);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// //////// HELPERS ///////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////

	private static JSONObject d(Object value) throws JSONException {
		return new JSONObject().put("d", value);
	}

	/** The user of the request's token. */
	private static String user(JSONObject q) throws Failure {
		String user = tokens.get(q.optString("p_uiTokenID"));
		if (user == null) {
			throw new Failure("Token session has expired.");
		}
		return user;
	}

	/** The user's vehicle named by the parameter. */
	private static Vehicle vehicle(JSONObject q, String key) throws Exception {
		String user = user(q);
		Vehicle v = data.vehicles.get(q.getLong(key));
		if (v == null || !v.owner.equals(user)) {
			throw new Failure("Unknown vehicle " + q.getString(key));
		}
		return v;
	}

	private static Rec trip(Vehicle v, JSONObject q) throws Exception {
		Rec r = TrackerData.find(data.trips, v.id, "LogBookTripID", q.getLong("p_liLogBookTripID"));
		if (r == null) {
			throw new Failure("Unknown trip " + q.getString("p_liLogBookTripID"));
		}
		return r;
	}

	private static Rec expense(Vehicle v, JSONObject q) throws Exception {
		Rec r = TrackerData.find(data.expenses, v.id, "ExpenseID", q.getLong("p_liLogBookExpenseID"));
		if (r == null) {
			throw new Failure("Unknown expense " + q.getString("p_liLogBookExpenseID"));
		}
		return r;
	}

	private static JSONArray slot(Vehicle v, JSONObject q) throws Exception {
		int index = q.getInt("p_iPositionIndex");
		if (index < 1 || index > v.slots.length) {
			throw new Failure("Invalid position index " + index);
		}
		if (v.slots[index - 1] == null) {
			throw new Failure("Slot " + index + " can't be read from the unit");
		}
		return v.slots[index - 1];
	}

	/** Names a trip's point (a new naming id), removes its name (""), or leaves it (null). */
	private static void name(JSONObject trip, String field, String idField, String name) throws JSONException {
		if (name != null) {
			trip.put(field, name);
			trip.put(idField, name.isEmpty() ? 0 : trip.getLong(idField) != 0 ? trip.getLong(idField) : data.newId());
		}
	}

	/** A request date, in the app's web service format. */
	private static long date(JSONObject q, String key) throws Exception {
		return DateUtil.newWSDateFormat().parse(q.getString(key)).getTime();
	}

	private static long endDate(JSONObject q, String startKey, String endKey) throws Exception {
		long end = date(q, endKey);
		if (end < date(q, startKey)) {
			throw new Failure("The end date is before the start date");
		}
		return end;
	}
}
