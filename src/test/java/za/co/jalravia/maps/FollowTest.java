package za.co.jalravia.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;

import com.esri.core.geometry.Point;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import za.co.jalravia.R;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.utils.AppSettings;

/** Following one vehicle of the map. */
public class FollowTest extends MapTestCase {

	@Test
	public void followReadsTheVehicleAfterTheCountdown() throws Exception {
		ActivityController<MapWindow> controller = demoMapOfAll();
		MapWindow window = controller.get();
		new AppSettings(window).setRefreshInterval(1);// the second choice: 2 minutes

		Vehicle bakkie = window.vehicles[0];
		tap(window, bakkie.getCurrentStatus().getAgsPoint());
		clickText(window, R.string.follow);
		assertEquals(View.GONE, window.followToolBar.getVisibility());
		assertEquals(View.VISIBLE, window.followingToolBar.getVisibility());
		assertEquals("Following BK 42 LM GP", text(window, R.id.map_toolbar_following_info_txt));
		idleFor(1000);
		assertEquals("119", text(window, R.id.map_toolbar_timer_txt));
		// The screen is locked and unlocked: the countdown goes on
		stopAndStart(controller);
		idleFor(1000);
		assertEquals("118", text(window, R.id.map_toolbar_timer_txt));

		// When the countdown has run out the vehicle is read again: it has moved on, with the alias now set
		String token = window.getSharedPreferences("login_token", Context.MODE_PRIVATE).getString("token", null);
		new MobiService().updateVehicleAlias(token, bakkie.id, "Bread run");
		Point before = (Point) markers(window).get("BK 42 LM GP").getGeometry();
		idleFor(118000);
		assertEquals("00", text(window, R.id.map_toolbar_timer_txt));
		idleFor(2000);
		assertEquals("119", text(window, R.id.map_toolbar_timer_txt));
		Point after = (Point) markers(window).get("BK 42 LM GP").getGeometry();
		assertNotEquals(before.getY(), after.getY(), 0);
		Point centre = window.map.toScreenPoint(after);
		assertEquals(window.map.getWidth() / 2.0, centre.getX(), 0.5);
		assertEquals(window.map.getHeight() / 2.0, centre.getY(), 0.5);
		assertEquals("Bread run", calloutText(window, R.id.callout_vehicle_details));

		// Stop returns to the vehicle view: no more countdown, taps on markers work again
		clickText(window, R.string.stop);
		assertEquals(View.GONE, window.followingToolBar.getVisibility());
		assertNull(calloutText(window, R.id.callout_vehicle_title));
		idleFor(200000);
		assertEquals("119", text(window, R.id.map_toolbar_timer_txt));
		tap(window, window.vehicles[1].getCurrentStatus().getAgsPoint());
		assertEquals("CA 512-880", calloutText(window, R.id.callout_vehicle_title));
		assertEquals(View.VISIBLE, window.followToolBar.getVisibility());
	}
}
