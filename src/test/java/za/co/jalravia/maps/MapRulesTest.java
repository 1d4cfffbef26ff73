/*
 * Checks map rules without opening a window: the status icon a live vehicle or a playback position
 * gets, the envelope MapUtil fits around points, and which user access entries count as map
 * layers. Each test passes values through a small helper that builds the domain object (a Vehicle,
 * a PlaybackPosition, or an ArrayOfUserAccess marshalled from JSON) and asserts on the result. The
 * envelope test reads the Robolectric default display, so the shape it expects follows the screen.
 */
package za.co.jalravia.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.jalravia.R;
import za.co.jalravia.config.ArrayOfUserAccess;
import za.co.jalravia.domains.PlaybackPosition;
import za.co.jalravia.domains.UserAccess;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.utils.JSONUtil;
import za.co.jalravia.utils.MapUtil;

/** The map's rules: status icons, the envelope fitted to points and the user's map layers. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

	@Test
	public void vehicleIconByStatusSpeedAndHeading() {
		// A named status decides the icon whatever the speed, so "In Motion" at speed 30 still
		// gets the ignition-on icon.
		assertEquals(R.drawable.ic_ign_status_stop, vehicleIcon("Stopped", 0, 0));
		assertEquals(R.drawable.ic_ign_status_on, vehicleIcon("Ignition On", 0, 0));
		assertEquals(R.drawable.ic_ign_status_on, vehicleIcon("Trip Start", 0, 0));
		assertEquals(R.drawable.ic_ign_status_on, vehicleIcon("In Motion", 30, 0));
		assertEquals(R.drawable.ic_ign_status_off, vehicleIcon("Ignition Off", 0, 0));
		assertEquals(R.drawable.ic_ign_status_off, vehicleIcon("Trip End", 0, 0));
		assertEquals(R.drawable.ic_ign_status_off, vehicleIcon("Towed", 0, 0));
		// For "Moving", speed picks the band: below 60 is slow, 60 to 79 medium, 80 to 119 fast,
		// and 120 up very fast. Heading picks one of eight 45-degree sectors centred on multiples
		// of 45, so 22.4 gives 0 and 22.5 gives 45.
		assertEquals(R.drawable.ic_status_slow_0, vehicleIcon("Moving", 59, 22.4));
		assertEquals(R.drawable.ic_status_med_45, vehicleIcon("Moving", 60, 22.5));
		assertEquals(R.drawable.ic_status_med_90, vehicleIcon("Moving", 79, 112.4));
		assertEquals(R.drawable.ic_status_fast_135, vehicleIcon("Moving", 80, 135));
		assertEquals(R.drawable.ic_status_fast_180, vehicleIcon("Moving", 119, 202.4));
		assertEquals(R.drawable.ic_status_vfast_225, vehicleIcon("Moving", 120, 202.5));
		assertEquals(R.drawable.ic_status_vfast_270, vehicleIcon("Moving", 150, 270));
		// Sectors wrap: 337.4 is still 315 but 337.5 is 0. A heading of 360 is expected to give
		// the ignition-off icon.
		assertEquals(R.drawable.ic_status_slow_315, vehicleIcon("Moving", 10, 337.4));
		assertEquals(R.drawable.ic_status_slow_0, vehicleIcon("Moving", 10, 337.5));
		assertEquals(R.drawable.ic_ign_status_off, vehicleIcon("Moving", 10, 360));
	}

	@Test
	public void playbackIconByFirstEventSpeedAndHeading() {
		// Only the first event counts, so "Ignition Off" then "Stopped" gives ignition off. A
		// first event of "In Motion" and an empty event list both expect ignition off here.
		assertEquals(R.drawable.ic_ign_status_stop, positionIcon(0, 0, "Stopped"));
		assertEquals(R.drawable.ic_ign_status_on, positionIcon(0, 0, "Trip Start", "Ignition On"));
		assertEquals(R.drawable.ic_ign_status_off, positionIcon(0, 0, "Trip End", "Ignition Off"));
		assertEquals(R.drawable.ic_ign_status_off, positionIcon(0, 0, "Ignition Off", "Stopped"));
		assertEquals(R.drawable.ic_ign_status_off, positionIcon(30, 0, "In Motion"));
		assertEquals(R.drawable.ic_ign_status_off, positionIcon(0, 0));
		// Same bands and sectors as vehicles: 100 lies in the 90 sector (67.5 to 112.5), 95 is
		// fast, and 359 falls in the 0 sector.
		assertEquals(R.drawable.ic_status_fast_90, positionIcon(95, 100, "Moving"));
		assertEquals(R.drawable.ic_status_slow_45, positionIcon(59, 67.4, "Moving"));
		assertEquals(R.drawable.ic_status_vfast_315, positionIcon(120, 292.5, "Moving"));
		assertEquals(R.drawable.ic_status_med_0, positionIcon(60, 359, "Moving", "Stopped"));
	}

	@Test
	public void envelopeHoldsThePointsWithTheScreensShape() {
		Context context = RuntimeEnvironment.getApplication();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		double aspect = (double) display.getWidth() / display.getHeight();

		// The two points span 0.3 by 0.1. The envelope is centred on their midpoint, keeps the
		// screen's aspect and leaves at least 0.13 and 0.11 beyond them on each side.
		Envelope two = envelope(context, display, new Point(28.0, -26.2), new Point(28.3, -26.1));
		assertEquals(aspect, two.getWidth() / two.getHeight(), 1e-9);
		assertEquals(28.15, two.getCenterX(), 1e-9);
		assertEquals(-26.15, two.getCenterY(), 1e-9);
		assertTrue(two.getXMin() <= 28.0 - 0.13 && two.getXMax() >= 28.3 + 0.13);
		assertTrue(two.getYMin() <= -26.2 - 0.11 && two.getYMax() >= -26.1 + 0.11);

		// A single point has no extent, so only the margins give it size: at least 2 × 0.13 = 0.26
		// wide and 2 × 0.11 = 0.22 high.
		Envelope one = envelope(context, display, new Point(18.4, -33.9));
		assertEquals(aspect, one.getWidth() / one.getHeight(), 1e-9);
		assertEquals(18.4, one.getCenterX(), 1e-9);
		assertEquals(-33.9, one.getCenterY(), 1e-9);
		assertTrue(one.getWidth() >= 0.26 - 1e-9 && one.getHeight() >= 0.22 - 1e-9);
	}

	@Test
	public void mapLayersAreTheActiveTiledOnes() throws Exception {
		// Only active "Map Layer" entries are listed, in input order. The entry with no
		// AccessRight, inactive Terrain, the ArcGISDynamic right and Reports are dropped.
		ArrayOfUserAccess access = access(new JSONObject().put("Label", "No right"), layer("Map Layer", true, "Street"), layer("Map Layer", true, "Hybrid"),
				layer("Map Layer", false, "Terrain"), layer("Map Layer ArcGISDynamic", true, "Traffic"),
				layer("Reports", true, "Reports"), layer("Map Layer", true, "Map"));
		assertEquals(Arrays.asList("Street", "Hybrid", "Map"), labels(access.getMapLayers()));
		assertEquals("Map", access.getDefaultMapLayer().label);
		// Lookup by label still finds an inactive map layer, but never a non-map entry.
		assertEquals("https://tiles.example/Terrain", access.getMapLayer("Terrain").detail);
		assertNull(access.getMapLayer("Reports"));
		assertNull(access.getMapLayer("Satellite"));

		// If "Map" is inactive, the first active map layer is the default. With no active map
		// layer, or no entries at all, there is no default.
		assertEquals("Hybrid", access(layer("Map Layer", false, "Map"), layer("Map Layer", true, "Hybrid")).getDefaultMapLayer().label);
		assertNull(access(layer("Map Layer", false, "Map"), layer("Reports", true, "Reports")).getDefaultMapLayer());
		assertNull(access().getDefaultMapLayer());
	}

	/**
	 * Only status, speed and heading vary between calls.
	 */
	private static int vehicleIcon(String status, double speed, double heading) {
		return new Vehicle(1, 0, "", "", "", -26, 28, new Date(), status, speed, heading, 0, "GSM").getCurrentStatus().getStatusIconId();
	}

	/**
	 * Sets the fields the static getStatusIconId reads, with events in order.
	 */
	private static int positionIcon(int speed, double heading, String... events) {
		PlaybackPosition position = new PlaybackPosition();
		position.speed = speed;
		position.heading = heading;
		position.eventList = events;
		return PlaybackPosition.getStatusIconId(position);
	}

	/**
	 * Passes the points as a list along with the resources and display the calculation takes.
	 */
	private static Envelope envelope(Context context, Display display, Point... points) {
		return MapUtil.getInstance().calculateEnvelopeFromPointsList(Arrays.asList(points), context.getResources(), display);
	}

	private static JSONObject layer(String right, boolean active, String label) throws Exception {
		return new JSONObject().put("AccessRight", right).put("IsActive", active).put("Label", label)
				.put("Detail", "https://tiles.example/" + label);
	}

	/**
	 * Marshals a JSON array of the given entries into a new ArrayOfUserAccess.
	 */
	private static ArrayOfUserAccess access(JSONObject... entries) {
		ArrayOfUserAccess access = new ArrayOfUserAccess();
		JSONUtil.marshal(new JSONArray(Arrays.asList(entries)), access);
		return access;
	}

	/**
	 * Keeps the labels in order, so the equality checks order as well as content.
	 */
	private static List<String> labels(List<UserAccess> layers) {
		String[] labels = new String[layers.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = layers.get(i).label;
		return Arrays.asList(labels);
	}
}
