/*
 * Robolectric tests of the vehicle details window opened for a single vehicle. They cover the
 * fields it shows, alias and odometer edits through dialogs, the refresh that reads them back, the
 * windows it opens, and the date-range dialog in front of the trip log. The helpers fill the
 * newest edit dialog, check that an opened window got vehicle id 8, and build the expected date
 * rows and midnight dates. One test instead opens vehicle 7 from the list with the GPS setting on.
 */
package za.co.jalravia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import za.co.jalravia.R;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.ui.adapters.VehicleAdapter;
import za.co.jalravia.ui.logs.EditExpenseWindow;
import za.co.jalravia.ui.logs.ExpenseLogListWindow;
import za.co.jalravia.ui.logs.TripLogListWindow;
import za.co.jalravia.ui.notifications.NotificationListWindow;
import za.co.jalravia.utils.AppSettings;

public class VehicleDetailsWindowTest extends VehicleTestCase {

	private static String shown(VehicleDetailsWindow details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}

	/** Types into the edit dialog shown last and presses Done. */
	private static void edit(String value) {
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(value);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private static void assertOpened(VehicleDetailsWindow details, Class<?> type, String extra) {
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Id 8 is the vehicle soloDetails opens.
		assertEquals(8, ((Vehicle) intent.getSerializableExtra(extra)).id);
	}

	@Test
	public void detailsShowTheVehicleSaveItsEditsAndOpenItsWindows() {
		VehicleDetailsWindow details = soloDetails();
		// Location and odometer are checked against the vehicle in the window's own intent.
		Vehicle vehicle = (Vehicle) details.getIntent().getSerializableExtra(VehicleDetailsWindow.EXTRA_VEHICLE_OBJ);
		assertEquals("SL 11 MN GP", shown(details, R.id.vehicle_details_registration));
		assertEquals("My car", shown(details, R.id.vehicle_details_alias));
		assertEquals(vehicle.location, shown(details, R.id.vehicle_details_location));
		assertEquals("0 km/h", shown(details, R.id.vehicle_details_speed));
		assertEquals("Ignition Off", shown(details, R.id.vehicle_details_status));
		assertEquals(vehicle.odometer + " km", shown(details, R.id.vehicle_details_odometer));

		clickText(details, "Edit");
		edit("Weekend car");
		// The odometer row's own Edit button
		((ViewGroup) details.findViewById(R.id.vehicle_details_odometer).getParent()).getChildAt(2).performClick();
		edit("90000");
		// An empty reading sends nothing and asks for it again
		((ViewGroup) details.findViewById(R.id.vehicle_details_odometer).getParent()).getChildAt(2).performClick();
		edit("");
		assertEquals(details.getString(R.string.vehicledetails_edit_odo_description), alertMessage());
		assertEquals("Weekend car", shown(details, R.id.vehicle_details_alias));
		assertEquals("90000 km", shown(details, R.id.vehicle_details_odometer));
		// The refresh reads both back from the service
		((TextView) details.findViewById(R.id.vehicle_details_alias)).setText("");
		((TextView) details.findViewById(R.id.vehicle_details_odometer)).setText("");
		// Menu item 0 is the refresh; clearing both fields first shows that the refresh rewrote
		// them.
		shadowOf(details).clickMenuItem(0);
		idle();
		assertEquals("Weekend car", shown(details, R.id.vehicle_details_alias));
		assertEquals("90000 km", shown(details, R.id.vehicle_details_odometer));
		// The edits leave ACTIVITY_RESULT_VEHICLE_EDITED as the window's result.
		assertEquals(VehicleDetailsWindow.ACTIVITY_RESULT_VEHICLE_EDITED, shadowOf(details).getResultCode());

		openLog(details, "Trip log");
		assertOpened(details, TripLogListWindow.class, TripLogListWindow.EXTRA_VEHICLE_OBJ);
		openLog(details, "Expense log");
		assertOpened(details, ExpenseLogListWindow.class, ExpenseLogListWindow.EXTRA_VEHICLE_OBJ);
		clickText(details, "Add expense");
		assertOpened(details, EditExpenseWindow.class, EditExpenseWindow.EXTRA_VEHICLE_OBJ);
		clickText(details, "Notifications");
		assertOpened(details, NotificationListWindow.class, NotificationListWindow.EXTRA_VEHICLE_OBJ);
		clickText(details, "Reports");
		// The reports window takes its vehicle under its own extra key.
		assertOpened(details, ReportsListWindow.class, ReportsListWindow.EXTRA_VEHICLE_SERIALIZABLE);
	}

	@Test
	public void tmuUnitShowsBatteryVoltageAndGpsSettingAddsCoordinates() {
		// The setting is stored before sign-in so that the list and the details read it.
		new AppSettings(RuntimeEnvironment.getApplication()).setShowGps(true);
		MainWindow main = next(signIn("demo", "demo123"), MainWindow.class);
		ListView rows = (ListView) main.findViewById(R.id.VehiclesListView);
		VehicleAdapter adapter = (VehicleAdapter) rows.getAdapter();
		// The row is found by vehicle id, not position, and is clicked in a view the adapter
		// builds.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).id == 7) {
				adapter.getView(i, null, rows).performClick();
			}
		}
		VehicleDetailsWindow details = next(main, VehicleDetailsWindow.class);
		// The voltage comes in brackets before the ignition status.
		assertEquals("[12.45 V] Ignition Off", shown(details, R.id.vehicle_details_status));
		// The location is followed on a new line by degrees, minutes and decimal seconds. The
		// pattern fixes S 26 and E 2x degrees, and the first argument shows the real text on
		// failure.
		assertTrue(shown(details, R.id.vehicle_details_location),
				shown(details, R.id.vehicle_details_location).matches(".+\n\\(S 26\u00b0\\d+'[\\d.]+\", E 2\\d\u00b0\\d+'[\\d.]+\"\\)"));
	}

	private static void assertRows(ListView rows, Calendar start, Calendar end) {
		for (int i = 0; i < 2; i++) {
			TextView value = rows.getAdapter().getView(i, null, rows).findViewById(R.id.playback_dlg_list_item_value);
			// Row 0 is the start date and row 1 the end, each in the weekday, day, month, year
			// format.
			assertEquals(DateFormat.format("EEE, dd MMM, yyyy", i == 0 ? start : end).toString(), value.getText().toString());
		}
	}

	private static Date midnight(int daysAgo) {
		// Negative counts go forward, so midnight(-1) is the start of tomorrow.
		Calendar day = daysAgo(daysAgo);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTime();
	}

	@Test
	public void dateDialogQuickButtonsPickersAndRangeChecks() {
		VehicleDetailsWindow details = soloDetails();
		// Trip log opens the date dialog first, not the log.
		clickText(details, "Trip log");
		AlertDialog dates = dialog();
		ListView rows = dates.findViewById(R.id.datetime_picker_dlg_listview);
		assertEquals("Start date", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.playback_dlg_list_item_label)).getText().toString());
		// The default range is the last seven days through today.
		assertRows(rows, daysAgo(7), daysAgo(0));
		dates.findViewById(R.id.playback_dlg_today_btn).performClick();
		assertRows(rows, daysAgo(0), daysAgo(0));
		// Yesterday moves only the start back a day; the end stays today.
		dates.findViewById(R.id.playback_dlg_yesterday_btn).performClick();
		assertRows(rows, daysAgo(1), daysAgo(0));
		dates.findViewById(R.id.playback_dlg_7days_btn).performClick();
		assertRows(rows, daysAgo(7), daysAgo(0));
		press(dates, AlertDialog.BUTTON_NEGATIVE);

		// 40 days back exceeds the 31-day limit.
		range(details, 40, 0);
		assertEquals("The date range exceeded 31 days", alertMessage());
		// A start of today with an end of yesterday puts the start after the end.
		range(details, 0, 1);
		assertEquals("The Start date cannot be after the End date", alertMessage());
		// Neither rejected range started anything.
		assertNull(shadowOf(details).getNextStartedActivity());

		// 31 days, the end day included
		range(details, 30, 0);
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(midnight(30), intent.getSerializableExtra(TripLogListWindow.EXTRA_START_DATE));
		// The end extra is the midnight after the end day, so 30 days back through today spans 31
		// whole days.
		assertEquals(midnight(-1), intent.getSerializableExtra(TripLogListWindow.EXTRA_END_DATE));
		// Used again, the dialog keeps the chosen end day: one day
		range(details, 2, 2);
		intent = shadowOf(details).getNextStartedActivity();
		assertEquals(midnight(2), intent.getSerializableExtra(TripLogListWindow.EXTRA_START_DATE));
		// Start and end both two days back give an end extra one day later, at midnight of the
		// following day.
		assertEquals(midnight(1), intent.getSerializableExtra(TripLogListWindow.EXTRA_END_DATE));
	}
}
