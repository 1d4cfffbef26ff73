/*
 * Robolectric tests of the vehicle list window, each starting from a fresh demo sign-in. The
 * helpers build the options menu as the framework does (create, then prepare), select items by id
 * and read text from laid-out rows. SettingsTest reuses menu, select and signInToList. The tests
 * cover row content, ticks and the map and details intents, select-all over a search filter,
 * refresh, and the Back sequence that ends in log-out.
 */
package za.co.jalravia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import za.co.jalravia.AppTestCase;
import za.co.jalravia.R;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.maps.MapWindow;
import za.co.jalravia.services.MobiService;

/**
 * The vehicle list, its ticks, search, menu and Back.
 */
public class MainWindowTest extends AppTestCase {

	/** The options menu as the activity builds and prepares it. */
	static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// A false return from onCreatePanelMenu would mean no options menu, so the test fails here
		// instead of at a missing item.
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		// Preparing after creating lets onPrepareOptionsMenu hide items, as SettingsTest checks;
		// the panel view is null because there is none.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	static void select(Activity activity, int itemId) {
		MenuItem item = menu(activity).findItem(itemId);
		assertNotNull("no menu item", item);
		// Dispatches the item as an options-panel click; idle() then runs before the caller's
		// assertions.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	static MainWindow signInToList() {
		return next(signIn("demo", "demo123"), MainWindow.class);
	}

	/** The row shown at the position, after a layout pass. */
	static View row(MainWindow main, int position) {
		return row((ListView) main.findViewById(R.id.VehiclesListView), position);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listTicksRowsForMapOpensDetailsAndRefreshes() {
		MainWindow main = signInToList();
		assertEquals("BK 42 LM GP", text(row(main, 0), R.id.vehicle_list_item_registration));
		assertEquals("Delivery bakkie", text(row(main, 0), R.id.vehicle_list_item_alias));
		assertTrue(text(row(main, 0), R.id.vehicle_list_item_location).endsWith("Gauteng"));
		ImageView icon = row(main, 4).findViewById(R.id.vehicle_list_item_icon);
		// getCreatedFromResId, from Robolectric's drawable shadow, checks which resource the icon
		// came from without comparing bitmaps.
		assertEquals(R.drawable.ic_ign_status_stop, shadowOf(icon.getDrawable()).getCreatedFromResId());
		Button viewMap = (Button) main.findViewById(R.id.main_view_map_button);
		assertFalse(viewMap.isEnabled());

		// Ticks go on rows 3 and then 1, through each row's tick box rather than a click on the
		// row.
		row(main, 3).findViewById(R.id.vehicle_list_item_tick).performClick();
		row(main, 1).findViewById(R.id.vehicle_list_item_tick).performClick();
		assertTrue(viewMap.isEnabled());
		click(main, R.id.main_view_map_button);
		Intent map = shadowOf(main).getNextStartedActivity();
		assertEquals(MapWindow.class.getName(), map.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		List<Vehicle> ticked = (List<Vehicle>) map.getSerializableExtra(MapWindow.INTENT_XTRAS_VEHICLES_LIST);
		// The map gets only the ticked vehicles, in the order asserted here.
		assertEquals(2, ticked.size());
		assertEquals("CA 512-880", ticked.get(0).registrationNumber);
		assertEquals("ZN 880-210", ticked.get(1).registrationNumber);

		// A click on the row itself, not its tick box, opens details for that row's vehicle.
		row(main, 2).performClick();
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(VehicleDetailsWindow.class.getName(), details.getComponent().getClassName());
		assertEquals("HJ 77 PX GP", ((Vehicle) details.getSerializableExtra(VehicleDetailsWindow.EXTRA_VEHICLE_OBJ)).registrationNumber);

		// the alias changes at the service; refresh shows it
		new MobiService().updateVehicleAlias(main.getLoginAuthToken(), 1, "Bread van");
		select(main, R.string.menu_vehicles_refresh);
		idle();
		// Row 0 is the vehicle with id 1, whose alias was Delivery bakkie before the update.
		assertEquals("Bread van", text(row(main, 0), R.id.vehicle_list_item_alias));
	}

	@Test
	public void selectAllAndResetFollowShownRows() {
		MainWindow main = signInToList();
		Button selectAll = (Button) main.findViewById(R.id.main_select_all_button);
		click(main, R.id.main_select_all_button);
		assertEquals(main.getString(R.string.main_reset_button_label), selectAll.getText().toString());
		assertEquals(7, main.getVehiclesAdapter().getSelectedVehicles().size());
		// Row 6 is the last of the seven; its tick box shows checked, not only the adapter's
		// selection.
		assertTrue(((CheckBox) row(main, 6).findViewById(R.id.vehicle_list_item_tick)).isChecked());
		click(main, R.id.main_select_all_button);
		assertEquals(main.getString(R.string.main_select_all_button_label), selectAll.getText().toString());
		assertEquals(0, main.getVehiclesAdapter().getSelectedVehicles().size());
		assertFalse(main.findViewById(R.id.main_view_map_button).isEnabled());

		// select all while searching ticks the rows shown only; they stay ticked when all show again
		main.onSearchRequested();
		// The query has spaces round it and a different case from the alias Courier, yet it
		// matches that vehicle; the title quotes the query exactly as typed.
		type(main, R.id.searchbar_edit, "  COURIER ");
		assertEquals(1, main.getVehiclesAdapter().getCount());
		assertEquals("Vehicles matching \"  COURIER \"", main.getTitle().toString());
		click(main, R.id.main_select_all_button);
		assertEquals(main.getString(R.string.main_reset_button_label), selectAll.getText().toString());
		// A single space counts as empty: all seven rows and the plain title come back.
		type(main, R.id.searchbar_edit, " ");
		assertEquals(7, main.getVehiclesAdapter().getCount());
		assertEquals(main.getString(R.string.window_title_main), main.getTitle().toString());
		List<Vehicle> selected = main.getVehiclesAdapter().getSelectedVehicles();
		// Only the row shown during the search was ticked.
		assertEquals(1, selected.size());
		assertEquals("Courier", selected.get(0).alias);
	}

	@Test
	public void searchBarFiltersAndBackClosesItThenAsksToLogOut() {
		MainWindow main = signInToList();
		View searchBar = main.findViewById(R.id.searchbar_layout);
		clickText(main, R.string.search);
		assertEquals(View.VISIBLE, searchBar.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.selection_action_layout).getVisibility());
		type(main, R.id.searchbar_edit, "sales");
		assertEquals(1, ((ListView) main.findViewById(R.id.VehiclesListView)).getCount());
		assertEquals("CA 512-880", text(row(main, 0), R.id.vehicle_list_item_registration));

		// The first Back closes the search bar and drops the filter instead of leaving the window.
		main.onBackPressed();
		assertEquals(View.GONE, searchBar.getVisibility());
		assertEquals(7, ((ListView) main.findViewById(R.id.VehiclesListView)).getCount());
		assertEquals(main.getString(R.string.window_title_main), main.getTitle().toString());

		main.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.log_out_confirmation), alertMessage());
		// The negative button keeps the window open.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		// The positive button finishes the window, empties the token and starts LoginWindow.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertEquals("", main.getLoginAuthToken());
		assertEquals(LoginWindow.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
