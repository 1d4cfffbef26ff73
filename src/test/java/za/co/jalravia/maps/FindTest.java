/*
 * Checks the map's find mode. A GPS last-known position is set before find is clicked on the
 * vehicle details, and the MapWindow that opens must show a line from the user's point to the
 * vehicle, the vehicle's callout with a distance, and a tap callout with the user's position and
 * accuracy. After the activity is stopped and started, a simulated new fix must move the line and
 * change the distance.
 */
package za.co.jalravia.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import za.co.jalravia.R;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.ui.VehicleDetailsWindow;

/** Finding the vehicle from where the user stands. */
public class FindTest extends MapTestCase {

	@Test
	public void findDrawsTheWayFromTheUserToTheVehicle() throws Exception {
		VehicleDetailsWindow details = signedIn("solo", VehicleDetailsWindow.class);
		LocationManager locations = (LocationManager) details.getSystemService(Context.LOCATION_SERVICE);
		// Set before the click, so it is already in place when the map window is built from the
		// intent.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(-26.15, 28.02));
		clickText(details, R.string.find);
		ActivityController<MapWindow> controller = open(details, MapWindow.class);
		MapWindow window = controller.get();
		idleFor(250);

		// A line from the user's point to the vehicle, and the vehicle's callout with the geometry service's distance
		Vehicle car = window.vehicles[0];
		assertEquals(MapWindow.VIEWMODE.FIND, window.viewMode);
		// A Point takes x as longitude and y as latitude, so location(-26.15, 28.02) becomes
		// Point(28.02, -26.15).
		assertLine(window, new Point(28.02, -26.15), car.getCurrentStatus().getAgsPoint());
		assertEquals("SL 11 MN GP", calloutText(window, R.id.callout_vehicle_title));
		assertEquals("Ignition Off", calloutText(window, R.id.callout_vehicle_details));
		assertEquals("5.96 km", distance(window));
		Point user = window.map.toScreenPoint(new Point(28.02, -26.15));
		// The user's point must map to screen coordinates strictly inside the map view, so it is
		// visible and the tap below can reach it.
		assertTrue(user.getX() > 0 && user.getX() < window.map.getWidth() && user.getY() > 0 && user.getY() < window.map.getHeight());

		// A tap on the user's point tells where and how closely
		tap(window, new Point(28.02, -26.15));
		assertEquals("You are here", calloutText(window, R.id.callout_vehicle_title));
		// The latitude comes first, then the 25 m accuracy that location() sets, shown as "Approx.
		// 25.0m".
		assertEquals("-26.15, 28.02\nApprox. 25.0m", calloutText(window, R.id.callout_vehicle_details));

		// The user moves, after a screen lock and unlock: the line and the distance follow
		stopAndStart(controller);
		// The fix arrives only after the stop and start, so this checks that location updates
		// still reach the window once it is resumed.
		shadowOf(locations).simulateLocation(location(-26.12, 28.05));
		idleFor(1000);
		assertLine(window, new Point(28.05, -26.12), car.getCurrentStatus().getAgsPoint());
		assertEquals("SL 11 MN GP", calloutText(window, R.id.callout_vehicle_title));
		assertEquals("1.53 km", distance(window));
	}

	/** The callout's distance to the vehicle, when it shows. */
	private static String distance(MapWindow window) {
		View text = MapWindow.calloutView.findViewById(R.id.callout_vehicle_distance);
		// Yields null when the distance view is hidden with any other visibility, so a test
		// expecting a distance then fails on the comparison.
		return text.getVisibility() == View.VISIBLE ? calloutText(window, R.id.callout_vehicle_distance) : null;
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(25);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static void assertLine(MapWindow window, Point from, Point to) {
		// Exactly two graphics are expected: the first id must hold the user's point, and the
		// second a polyline whose point 0 is the user and point 1 is the vehicle.
		int[] ids = window.locationLayer.getGraphicIDs();
		assertEquals(2, ids.length);
		assertEquals(from, window.locationLayer.getGraphic(ids[0]).getGeometry());
		Graphic line = window.locationLayer.getGraphic(ids[1]);
		assertEquals(from, ((Polyline) line.getGeometry()).getPoint(0));
		assertEquals(to, ((Polyline) line.getGeometry()).getPoint(1));
	}
}
