package za.co.jalravia.maps;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import za.co.jalravia.AppTestCase;
import za.co.jalravia.R;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.ui.LoginWindow;
import za.co.jalravia.ui.MainWindow;

/**
 * Base of the map tests: signs in with the after-sign-in data stored, taps the map at a map
 * point, and picks options menu items by title.
 * Markers are drawn with the native graphics, so bitmaps behave as on a device.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MapTestCase extends AppTestCase {

	/** Drawn frames take none of the clock, so that the app's one-second ticks keep time. */
	@Before
	public void framesTakeNoTime() {
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
	}

	/** The runnables and view modes live as long as the process; each test starts as a new one. */
	@After
	public void leaveMap() {
		FollowRunnable.getInstance().stop();
		for (MapWindow.VIEWMODE mode : MapWindow.VIEWMODE.values()) {
			mode.previousViewMode = null;
			mode.retainedState = null;
		}
	}

	/** Signs in (password: user + "123"), runs the service that Robolectric only records, and builds the next screen. */
	static <T extends Activity> T signedIn(String user, Class<T> type) throws Exception {
		LoginWindow login = signIn(user, user + "123");
		runAfterLoginService();
		return next(login, type);
	}

	/** A screen lock and unlock: the window's state is saved, it stops and starts again. */
	static void stopAndStart(ActivityController<MapWindow> controller) {
		controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
		idle();
	}

	/** A turn of the device: the window is recreated from its saved state. */
	static MapWindow recreate(ActivityController<MapWindow> controller) {
		controller.recreate();
		idle();
		return controller.get();
	}

	/** The demo user's map of all the vehicles, ticked in the vehicle list. */
	static ActivityController<MapWindow> demoMapOfAll() throws Exception {
		MainWindow main = signedIn("demo", MainWindow.class);
		click(main, R.id.main_select_all_button);
		click(main, R.id.main_view_map_button);
		return open(main, MapWindow.class);
	}

	static void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void tap(MapWindow window, Point mapPoint) {
		Point p = window.map.toScreenPoint(mapPoint);
		tapAt(window, (float) p.getX(), (float) p.getY());
	}

	static void tapAt(MapWindow window, float x, float y) {
		long t = SystemClock.uptimeMillis();
		window.map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		window.map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The options menu as the window builds and prepares it; null when it shows none. */
	static Menu menu(MapWindow window) {
		MenuBuilder menu = new MenuBuilder(window);
		window.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return window.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu) ? menu : null;
	}

	static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			MenuItem found = title.equals(item.getTitle().toString()) ? item : item.hasSubMenu() ? item(item.getSubMenu(), title) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static void pick(MapWindow window, String title) {
		MenuItem item = item(menu(window), title);
		assertNotNull(title, item);
		window.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	static String calloutText(MapWindow window, int id) {
		return window.map.getCallout().isShowing() ? ((TextView) MapWindow.calloutView.findViewById(id)).getText().toString() : null;
	}

	/** The vehicle markers by registration. */
	static Map<String, Graphic> markers(MapWindow window) {
		Map<String, Graphic> markers = new HashMap<String, Graphic>();
		for (int id : window.vehiclesLayer.getGraphicIDs()) {
			Graphic g = window.vehiclesLayer.getGraphic(id);
			markers.put((String) g.getAttributeValue(Vehicle.class.getName()), g);
		}
		return markers;
	}

	static Bitmap bitmap(Graphic graphic) {
		return ((BitmapDrawable) ((PictureMarkerSymbol) graphic.getSymbol()).getDrawable()).getBitmap();
	}

	static Bitmap icon(Activity activity, int drawableId) {
		return ((BitmapDrawable) activity.getResources().getDrawable(drawableId)).getBitmap();
	}
}
