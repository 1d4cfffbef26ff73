/*
 * Part of the stand-in for the Tracker web service, which cannot be had here: the in-memory data
 * set that TrackerService answers from. The seed is placed relative to the time it is made, so
 * the app's default ranges (today, the last 7 days) find it.
 */
package za.co.jalravia.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackerData {

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// //////// MODEL /////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////

	static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	static final double KM_PER_DEGREE = 111.32;

	/** One recorded position of a vehicle's track; the first event is its status. */
	static class Pos {
		long no, t;
		double lat, lon, heading, odo;
		int speed;
		String[] events;
	}

	static class Vehicle {
		long id;
		String owner, registration, alias, unitType;
		double voltage;
		final List<Pos> track = new ArrayList<Pos>();
		final JSONArray[] slots = new JSONArray[12];
	}

	/** A trip or an expense: its vehicle, its time (start or expense date) and its reply object. */
	static class Rec {
		long vehicleId, t;
		JSONObject json;
	}

	private static final String[] PLACE_NAMES = { "Johannesburg CBD", "Sandton", "Rosebank", "Randburg",
			"Midrand", "Fourways", "Bedfordview", "Kempton Park", "Roodepoort", "Soweto" };
	private static final double[][] PLACES = { { -26.2041, 28.0473 }, { -26.1076, 28.0567 },
			{ -26.1452, 28.0417 }, { -26.0936, 28.0064 }, { -25.9992, 28.1263 }, { -26.0169, 28.0106 },
			{ -26.1786, 28.1361 }, { -26.1004, 28.2314 }, { -26.1625, 27.8725 }, { -26.2678, 27.8585 } };
	private static final String[] COMPASS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	/** Indexed by ExpenseTypeID, as LogBookExpense.getExpenseTypeImage tells them apart. */
	static final String[] EXPENSE_TYPES = { null, "Petrol 93", "Petrol 95", "Diesel 50ppm", "Diesel 500ppm",
			"LPG", "Other Fuel", "Tyres", "Services", "Wash and Clean", "Oil", "Other", "Toll", "Repairs" };
	private static final int[] SEED_EXPENSE_TYPES = { 1, 12, 8, 3, 9, 7, 10, 13, 11, 2 };
	/** Quantity and unit cost of a seeded expense, by type. */
	private static final double[][] SEED_EXPENSE_COSTS = { null, { 45, 21.35 }, { 40, 22.10 }, { 55, 20.85 },
			{ 60, 20.60 }, { 20, 14.90 }, { 30, 21.00 }, { 2, 1350 }, { 1, 2450 }, { 1, 120 }, { 5, 95 },
			{ 1, 250 }, { 1, 48.5 }, { 1, 3800 } };

	static final String[] NOTIFICATION_EVENTS = { "Ignition On", "Ignition Off", "Over Speeding",
			"Geofence Entry", "Geofence Exit", "Low Battery", "Tow Alert", "Panic Button" };

	/** ReportID, ReportName, then the ParameterName of each parameter. */
	private static final String[][] REPORTS = {
			{ "1", "Detail Trip Log", "StartDate", "EndDate", "VehicleID", "LoginID", "TripLogCheck", "LocalTime" },
			{ "2", "Summary Trip Log", "StartDate", "EndDate", "VehicleID", "LoginID", "TripLogCheck" },
			{ "3", "Vehicle Status", "VehicleRegistration", "LoginID", "Status" },
			{ "4", "Expense Report", "StartDate", "EndDate", "VehicleRegistration", "LoginID" },
			{ "5", "Detail Trip Log GreyScale", "StartDate", "EndDate", "VehicleID", "LoginID", "TripLogCheck" } };

	/** Owner, registration, alias, unit type, status, speed, heading, standby battery voltage. */
	private static final String[][] VEHICLES = {
			{ "demo", "BK 42 LM GP", "Delivery bakkie", "GSM", "Moving", "45", "10", "0" },
			{ "demo", "CA 512-880", "Sales car", "GSM", "Moving", "72", "135", "0" },
			{ "demo", "HJ 77 PX GP", "Truck 1", "GSM", "Moving", "96", "270", "0" },
			{ "demo", "ZN 880-210", "Courier", "GSM", "Moving", "128", "50", "0" },
			{ "demo", "FT 19 RW GP", "Service van", "GSM", "Stopped", "0", "0", "0" },
			{ "demo", "DL 03 KS GP", "Manager", "GSM", "Ignition On", "0", "180", "0" },
			{ "demo", "GP 654-321", "Spare", "TMU", "Ignition Off", "0", "0", "12.45" },
			{ "solo", "SL 11 MN GP", "My car", "GSM", "Ignition Off", "0", "0", "0" } };

	final Map<String, String> passwords = new HashMap<String, String>();
	final Map<Long, Vehicle> vehicles = new LinkedHashMap<Long, Vehicle>();
	final List<Rec> trips = new ArrayList<Rec>();
	final List<Rec> expenses = new ArrayList<Rec>();
	final Map<Long, JSONObject> emergencyNumbers = new HashMap<Long, JSONObject>();
	final JSONArray userAccess = new JSONArray();
	final JSONArray expenseTypes = new JSONArray();
	final JSONArray reports = new JSONArray();
	private long lastId = 1000;

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// //////// SEED //////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////

	TrackerData(long now) throws JSONException {
		passwords.put("demo", "demo123");
		passwords.put("solo", "solo123");

		for (int i = 0; i < VEHICLES.length; i++) {
			String[] s = VEHICLES[i];
			Vehicle v = new Vehicle();
			v.id = i + 1;
			v.owner = s[0];
			v.registration = s[1];
			v.alias = s[2];
			v.unitType = s[3];
			v.voltage = Double.parseDouble(s[7]);
			vehicles.put(v.id, v);
			seedTrack(v, now);
			Pos last = last(v);
			add(v, now, last.lat, last.lon, Integer.parseInt(s[5]), Double.parseDouble(s[6]), last.odo, s[4]);
			for (int slot = 1; slot <= 12; slot++) {
				// The TMU unit's third and last slots can't be read: the service refuses them
				if ((slot == 3 || slot == 12) && v.unitType.equals("TMU")) {
					continue;
				}
				v.slots[slot - 1] = new JSONArray();
				for (int e = 0; e < NOTIFICATION_EVENTS.length; e++) {
					boolean set = slot == 1 || slot == 2;
					v.slots[slot - 1].put(o("NotificationName", NOTIFICATION_EVENTS[e],
							"CellphoneNumber", slot == 1 ? "0825550101" : "",
							"EmailAddress", slot == 2 ? v.owner + "@example.com" : "",
							"IsActive", set && (e + slot) % 3 == 0, "NotifyLocation", 1, "NotifyAlias", true,
							"NotifyGroup", false, "NotifyTag", false, "NotifyRegistration", true, "PositionIndex", slot));
				}
			}
		}

		emergencyNumbers.put(1L, o("Emergency Medical Assistance", "0105550101", "Road Side Assistance", "0105550102",
				"Emergency Recovery Assistance", "0105550103", "Personal Concierge", "",
				"Roadside and Medical", "0105550104", "Customer Assistance", "0105550105"));

		String tiles = "https://maps.example/arcgis/rest/services/";
		userAccess.put(o("AccessRight", "Map Layer", "IsActive", true, "Label", "Map", "Detail", tiles + "Street/MapServer"));
		userAccess.put(o("AccessRight", "Map Layer", "IsActive", true, "Label", "Hybrid", "Detail", tiles + "Hybrid/MapServer"));
		userAccess.put(o("AccessRight", "Map Layer", "IsActive", false, "Label", "Terrain", "Detail", tiles + "Terrain/MapServer"));
		userAccess.put(o("AccessRight", "Map Layer ArcGISDynamic", "IsActive", true, "Label", "Traffic", "Detail", tiles + "Traffic/MapServer"));
		userAccess.put(o("AccessRight", "Reports", "IsActive", true, "Label", "Reports", "Detail", ""));

		for (int id = 1; id < EXPENSE_TYPES.length; id++) {
			expenseTypes.put(o("ExpenseTypeID", id, "Description", EXPENSE_TYPES[id]));
		}

		for (String[] r : REPORTS) {
			int id = Integer.parseInt(r[0]);
			JSONArray params = new JSONArray();
			for (int i = 2; i < r.length; i++) {
				params.put(o("ReportParameterID", id * 100 + i, "ParameterName", r[i],
						"ParameterDescription", r[i].replaceAll("(?<=[a-z])(?=[A-Z])", " "),
						"ParameterType", r[i].endsWith("Date") ? "DateTime" : r[i].equals("VehicleID") ? "Int" : "String",
						"ParameterValue", ""));
			}
			reports.put(o("ReportID", id, "ReportName", r[1], "ReportParameterList", params));
		}
	}

	/**
	 * Two trips a day over the last 7 days and today, each from where the last ended towards a
	 * place, with an expense after the first trip of each day.
	 */
	private void seedTrack(Vehicle v, long now) throws JSONException {
		Random random = new Random(v.id);
		double[] at = PLACES[(int) v.id % PLACES.length];
		double odo = 15000 + 7919 * v.id;
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DATE, -7);
		for (int d = 7; d >= 0; d--, day.add(Calendar.DATE, 1)) {
			long from = day.getTimeInMillis();
			long span = Math.max(1000, (d == 0 ? now : from + DAY) - from);
			for (int k = 0; k < 2; k++) {
				long start = from + (long) (span * (k == 0 ? 0.33 : 0.7));
				double[] to;
				do {
					to = PLACES[random.nextInt(PLACES.length)];
				} while (km(at, to) < 1);
				// Each trip has its own pace; one with too little time only gets part of the way
				double pace = 35 + random.nextInt(90);
				long duration = Math.min(span / 5, Math.max(5 * MINUTE, (long) (km(at, to) / pace * HOUR)));
				double f = Math.min(1, pace * duration / HOUR / km(at, to));
				double[] end = { at[0] + (to[0] - at[0]) * f, at[1] + (to[1] - at[1]) * f };
				Pos first = null, p = null;
				int maxSpeed = 0;
				for (int i = 0; i <= 8; i++) {
					double wobble = 0.1 * Math.sin(i * Math.PI / 8) * (end[0] - at[0]) * (k == 0 ? 1 : -1);
					double[] next = { at[0] + (end[0] - at[0]) * i / 8, at[1] + (end[1] - at[1]) * i / 8 + wobble };
					double[] prev = p == null ? next : new double[] { p.lat, p.lon };
					double step = km(prev, next);
					int speed = (int) Math.round(step / (duration / 8.0 / HOUR));
					odo += step;
					if (i == 0) {
						p = add(v, start, next[0], next[1], 0, 0, odo, "Trip Start", "Ignition On");
						first = p;
					} else if (i == 8) {
						p = add(v, start + duration, next[0], next[1], 0, bearing(prev, next), odo, "Trip End", "Ignition Off");
					} else if (i == 4 && k == 1) {
						p = add(v, start + duration * i / 8, next[0], next[1], 0, bearing(prev, next), odo, "Stopped");
					} else {
						p = add(v, start + duration * i / 8, next[0], next[1], speed, bearing(prev, next), odo, "Moving");
						maxSpeed = Math.max(maxSpeed, speed);
					}
				}
				first.heading = v.track.get(v.track.size() - 8).heading;
				boolean named = d % 3 == 0 && k == 0;
				double distance = p.odo - first.odo;
				rec(trips, v.id, start, o("LogBookTripID", ++lastId, "AutoRouteID", named && d == 3 ? ++lastId : 0,
						"AvgSpeed", Math.round(distance / duration * HOUR), "ContractID", 7000 + v.id,
						"Distance", Math.round(distance), "Duration", duration / 1000, "StartDateTime", gmt(start),
						"EndDateTime", gmt(p.t), "StartLatitude", first.lat, "StartLongitude", first.lon,
						"EndLatitude", p.lat, "EndLongitude", p.lon, "StartOdoMeter", (long) first.odo,
						"EndOdoMeter", (long) p.odo, "IsPrivateTrip", k == 1 && d % 2 == 0, "MaxSpeed", maxSpeed,
						"NamingSourceID", named ? ++lastId : 0, "NamingDestinationID", named ? ++lastId : 0,
						"Note", k == 1 && d % 2 == 0 ? "Personal" : "", "OriginalStart", location(first.lat, first.lon),
						"OriginalEnd", location(p.lat, p.lon), "StartLocation", named ? "Home" : "",
						"EndLocation", named ? "Office" : ""));
				if (k == 0 && d < 7) {
					int type = SEED_EXPENSE_TYPES[(int) (v.id + d) % SEED_EXPENSE_TYPES.length];
					double[] qc = SEED_EXPENSE_COSTS[type];
					long t = p.t + 5 * MINUTE;
					rec(expenses, v.id, t, expense(++lastId, v.id, type, PLACE_NAMES[nearest(p.lat, p.lon)],
							qc[0], qc[1], (long) p.odo, t));
				}
				at = end;
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// //////// OPERATIONS ////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////

	long newId() {
		return ++lastId;
	}

	Pos add(Vehicle v, long t, double lat, double lon, int speed, double heading, double odo, String... events) {
		Pos p = new Pos();
		p.no = v.track.size() + 1;
		p.t = t;
		p.lat = lat;
		p.lon = lon;
		p.speed = speed;
		p.heading = heading;
		p.odo = odo;
		p.events = events;
		v.track.add(p);
		return p;
	}

	static Pos last(Vehicle v) {
		return v.track.get(v.track.size() - 1);
	}

	/**
	 * A moving vehicle records a new position along its heading for the time passed since its last
	 * one (at least a millisecond, so that each read finds it moved).
	 */
	void advance(Vehicle v, long now) {
		Pos p = last(v);
		if (p.speed > 0 && "Moving".equals(p.events[0])) {
			now = Math.max(now, p.t + 1);
			double km = p.speed * (now - p.t) / (double) HOUR;
			double rad = Math.toRadians(p.heading);
			double lat = p.lat + km * Math.cos(rad) / KM_PER_DEGREE;
			double lon = p.lon + km * Math.sin(rad) / (KM_PER_DEGREE * Math.cos(Math.toRadians(p.lat)));
			add(v, now, lat, lon, p.speed, p.heading, p.odo + km, "Moving");
		}
	}

	/** The odometer of the latest recorded position at or before the time, else of the first one. */
	static long odometerAt(Vehicle v, long t) {
		Pos found = v.track.get(0);
		for (Pos p : v.track) {
			if (p.t <= t) {
				found = p;
			}
		}
		return (long) found.odo;
	}

	static Rec rec(List<Rec> list, long vehicleId, long t, JSONObject json) {
		Rec r = new Rec();
		r.vehicleId = vehicleId;
		r.t = t;
		r.json = json;
		list.add(r);
		return r;
	}

	static Rec find(List<Rec> list, long vehicleId, String key, long id) {
		for (Rec r : list) {
			if (r.vehicleId == vehicleId && r.json.optLong(key) == id) {
				return r;
			}
		}
		return null;
	}

	static JSONArray between(List<Rec> list, long vehicleId, long from, long to) {
		JSONArray a = new JSONArray();
		for (Rec r : list) {
			if (r.vehicleId == vehicleId && r.t >= from && r.t <= to) {
				a.put(r.json);
			}
		}
		return a;
	}

	JSONObject expense(long id, long vehicleId, int type, String note, double quantity, double cost, long odometer, long t)
			throws JSONException {
		return o("ExpenseID", id, "Note", note, "ExpenseTypeID", type, "TypeDescription", EXPENSE_TYPES[type],
				"ExpenseDate", gmt(t), "VehicleID", vehicleId, "VehicleOdometer", odometer, "Quantity", quantity,
				"Cost", cost);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// //////// REPLIES ///////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////

	static JSONObject vehicleJson(Vehicle v) throws JSONException {
		Pos p = last(v);
		return o("CustomerVehicleID", v.id, "Odometer", (long) p.odo, "VehicleAlias", v.alias,
				"VehicleRegistration", v.registration, "Location", location(p.lat, p.lon), "Latitude", p.lat,
				"Longitude", p.lon, "RTCDateTime", gmt(p.t), "Status", p.events[0], "Speed", p.speed,
				"Heading", p.heading, "StandbyBatteryVoltage", v.voltage, "UnitType", v.unitType);
	}

	static JSONObject positionJson(Vehicle v, Pos p) throws JSONException {
		return o("PositionNo", p.no, "CustomerVehicleID", v.id, "Latitude", p.lat, "Longitude", p.lon,
				"Speed", p.speed, "Heading", p.heading, "Odometer", (long) p.odo, "Location", location(p.lat, p.lon),
				"GPSDateTime", gmt(p.t), "RTCDateTime", gmt(p.t), "EventList", new JSONArray(java.util.Arrays.asList(p.events)));
	}

	/** Reply dates: GMT, yyyy-MM-dd'T'HH:mm:ss, as JSONUtil reads them. */
	static String gmt(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(t));
	}

	static JSONObject o(Object... keysAndValues) throws JSONException {
		JSONObject json = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return json;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// //////// GEOGRAPHY /////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////

	static double km(double[] a, double[] b) {
		double dy = (b[0] - a[0]) * KM_PER_DEGREE;
		double dx = (b[1] - a[1]) * KM_PER_DEGREE * Math.cos(Math.toRadians(a[0]));
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** Degrees clockwise from north. */
	static double bearing(double[] a, double[] b) {
		double dy = b[0] - a[0];
		double dx = (b[1] - a[1]) * Math.cos(Math.toRadians(a[0]));
		return (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360;
	}

	static int nearest(double lat, double lon) {
		int nearest = 0;
		for (int i = 1; i < PLACES.length; i++) {
			if (km(PLACES[i], new double[] { lat, lon }) < km(PLACES[nearest], new double[] { lat, lon })) {
				nearest = i;
			}
		}
		return nearest;
	}

	/** The nearest place, with distance and direction from it when not in it. */
	static String location(double lat, double lon) {
		double[] here = { lat, lon };
		int nearest = nearest(lat, lon);
		double distance = km(PLACES[nearest], here);
		if (distance < 1) {
			return PLACE_NAMES[nearest] + ", Gauteng";
		}
		String direction = COMPASS[(int) Math.round(bearing(PLACES[nearest], here) / 45) % 8];
		return String.format(java.util.Locale.US, "%.1f km %s of %s, Gauteng", distance, direction, PLACE_NAMES[nearest]);
	}
}
