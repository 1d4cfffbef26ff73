package za.co.jalravia.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import za.co.jalravia.R;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.ui.VehicleDetailsWindow;

/** The map of the vehicles ticked in the vehicle list. */
public class MapWindowTest extends MapTestCase {

	@Test
	public void viewMapShowsTickedVehicles() throws Exception {
		ActivityController<MapWindow> controller = demoMapOfAll();
		MapWindow window = controller.get();

		// A marker per vehicle at its position with its status icon, all inside the fitted view
		Map<String, Graphic> markers = markers(window);
		assertEquals(7, markers.size());
		for (Vehicle v : window.vehicles) {
			Graphic marker = markers.get(v.registrationNumber);
			assertEquals(v.getCurrentStatus().getAgsPoint(), marker.getGeometry());
			assertTrue(v.status, bitmap(marker).sameAs(icon(window, v.getCurrentStatus().getStatusIconId())));
			Point p = window.map.toScreenPoint((Point) marker.getGeometry());
			assertTrue(p.getX() > 0 && p.getX() < window.map.getWidth() && p.getY() > 0 && p.getY() < window.map.getHeight());
		}

		// The layer menu has the user's active tiled layers; Hybrid replaces the base layer
		Menu layers = item(menu(window), window.getString(R.string.menu_mapwindow_map_layer)).getSubMenu();
		assertEquals(2, layers.size());
		assertEquals("Map", layers.getItem(0).getTitle());
		assertTrue(layers.getItem(0).isChecked());
		assertEquals("Hybrid", layers.getItem(1).getTitle());
		pick(window, "Hybrid");
		assertEquals(R.drawable.ic_map_north_yellow,
				shadowOf(((ImageView) window.findViewById(R.id.map_direction_img)).getDrawable()).getCreatedFromResId());
		assertFalse(window.map.getLayer(1).isVisible());
		assertTrue(item(menu(window), "Hybrid").isChecked());

		// Locate shows the chosen vehicle's callout
		pick(window, "ZN 880-210");
		assertEquals("ZN 880-210", calloutText(window, R.id.callout_vehicle_title));
		assertEquals("Courier", calloutText(window, R.id.callout_vehicle_details));

		// Refresh reads the vehicles again: a change made at the service shows
		String token = window.getSharedPreferences("login_token", Context.MODE_PRIVATE).getString("token", null);
		assertTrue(new MobiService().updateVehicleAlias(token, 3, "Night shift").isSuccessful());
		pick(window, window.getString(R.string.menu_vehicles_refresh));
		assertEquals(7, markers(window).size());

		// A tap on a marker shows its callout and the follow toolbar, kept with the view when the
		// window is recreated (turned); a tap elsewhere hides them
		Vehicle truck = window.vehicles[2];
		tap(window, truck.getCurrentStatus().getAgsPoint());
		String view = window.map.retainState();
		window = recreate(controller);
		assertEquals(view, window.map.retainState());
		assertEquals("HJ 77 PX GP", calloutText(window, R.id.callout_vehicle_title));
		assertEquals("Night shift", calloutText(window, R.id.callout_vehicle_details));
		assertEquals(View.VISIBLE, window.followToolBar.getVisibility());
		assertEquals(View.GONE, window.findViewById(R.id.map_toolbar_playback_bn).getVisibility());
		tapAt(window, 1, 1);
		assertNull(calloutText(window, R.id.callout_vehicle_title));
		assertEquals(View.GONE, window.followToolBar.getVisibility());

		// The callout's details button opens the vehicle's details
		tap(window, truck.getCurrentStatus().getAgsPoint());
		assertEquals("HJ 77 PX GP", calloutDetails(window));
	}

	@Test
	public void locatedVehicleStaysSelectedThroughRefresh() throws Exception {
		MapWindow window = demoMapOfAll().get();
		pick(window, "ZN 880-210");
		pick(window, window.getString(R.string.menu_vehicles_refresh));
		assertEquals("ZN 880-210", calloutText(window, R.id.callout_vehicle_title));
		assertEquals("ZN 880-210", calloutDetails(window));
	}

	/** Clicks the callout's details button: the registration on the details opened in place of the map. */
	private static String calloutDetails(MapWindow window) {
		MapWindow.calloutView.findViewById(R.id.callout_vehicle_details_button).performClick();
		assertTrue(window.isFinishing());
		VehicleDetailsWindow details = next(window, VehicleDetailsWindow.class);
		return ((TextView) details.findViewById(R.id.vehicle_details_registration)).getText().toString();
	}
}
