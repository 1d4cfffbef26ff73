/*
 * Covers the trip log list and the trip editor for the solo vehicle. Each row shows the trip's
 * date, start and end names and distance, and a private trip has its background view hidden, which
 * marked reads. Changes made through the context menu or the editor are checked both on the open
 * list and on a freshly opened list. A trip with no names shows its recorded places, and the
 * editor offers those places as hints.
 */
package za.co.jalravia.ui.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import za.co.jalravia.R;
import za.co.jalravia.domains.TripLog;
import za.co.jalravia.ui.VehicleDetailsWindow;
import za.co.jalravia.ui.VehicleTestCase;
import za.co.jalravia.utils.DateUtil;

public class TripLogTest extends VehicleTestCase {

	/**
	 * Returns the started list window itself rather than its controller. Tests that need to hand a
	 * result back with returnTo open the controller themselves.
	 */
	private static TripLogListWindow trips(VehicleDetailsWindow details) {
		openLog(details, "Trip log");
		return open(details, TripLogListWindow.class).get();
	}

	/**
	 * A row counts as private when its background view is GONE.
	 */
	private static boolean marked(ListView list, int position) {
		return row(list, position).findViewById(R.id.trip_log_list_item_background).getVisibility() == View.GONE;
	}

	@Test
	public void tripLogListsTheRangeNewestFirstAndTogglesPrivate() {
		VehicleDetailsWindow details = soloDetails();
		TripLogListWindow trips = trips(details);
		ListView list = list(trips);
		// Two trips a day over the default range, the last 7 days and today
		assertEquals(16, list.getAdapter().getCount());
		for (int i = 0; i < 16; i++) {
			TripLog trip = (TripLog) list.getItemAtPosition(i);
			// The top row is skipped; every row below must start strictly earlier than the row
			// above it.
			assertTrue(i == 0 || trip.startDate.before(((TripLog) list.getItemAtPosition(i - 1)).startDate));
			// For every row, the marked state must match the trip's private flag.
			assertEquals(trip.isPrivateTrip, marked(list, i));
		}
		TripLog named = (TripLog) list.getItemAtPosition(1);
		// The date column is the start date formatted as GMT by DateUtil.
		assertEquals(DateUtil.formatAsGMT(named.startDate), text(row(list, 1), R.id.trip_log_list_item_date));
		assertEquals("Home", text(row(list, 1), R.id.trip_log_list_item_from));
		assertEquals("Office", text(row(list, 1), R.id.trip_log_list_item_to));
		// Distance is shown as the raw value followed by " km".
		assertEquals(named.distance + " km", text(row(list, 1), R.id.trip_log_list_item_distance));

		// Marking a trip private changes row 1 at once in the open list.
		contextItem(list, 1, "Mark as private");
		assertTrue(marked(list, 1));
		contextItem(list, 1, "Edit");
		// Edit starts the editor with the trip as an extra, and it must equal the trip of the
		// long-pressed row.
		Intent editor = shadowOf(trips).getNextStartedActivity();
		assertEquals(named, editor.getSerializableExtra(EditTripLogDetailWindow.EXTRA_TRIP_LOG_OBJECT));
		// A new list reads the change from the service
		list = list(trips(details));
		assertTrue(marked(list, 1));
		contextItem(list, 1, "Mark as business");
		// The change back to business is checked on yet another fresh list.
		assertFalse(marked(list(trips(details)), 1));

		// A range from 20 to 10 days ago holds no trips, so the next list window shows its empty
		// view and hides the list.
		range(details, 20, 10);
		TripLogListWindow none = next(details, TripLogListWindow.class);
		assertEquals(View.VISIBLE, none.findViewById(R.id.empty).getVisibility());
		assertEquals(View.GONE, list(none).getVisibility());
	}

	private static String field(EditTripLogDetailWindow editor, int id) {
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	@Test
	public void tripEditorCreatesUpdatesAndRemovesNamesAndTheListReloads() {
		VehicleDetailsWindow details = soloDetails();
		openLog(details, "Trip log");
		ActivityController<TripLogListWindow> trips = open(details, TripLogListWindow.class);
		ListView list = list(trips.get());
		TripLog trip = (TripLog) list.getItemAtPosition(0);
		tap(list, 0);
		EditTripLogDetailWindow editor = open(trips.get(), EditTripLogDetailWindow.class).get();
		// Not named yet: the recorded places are the hints
		assertEquals("", field(editor, R.id.trip_edit_start));
		assertEquals(trip.originalStart, ((TextView) editor.findViewById(R.id.trip_edit_start)).getHint());
		assertEquals(trip.originalEnd, ((TextView) editor.findViewById(R.id.trip_edit_end)).getHint());
		// Row 0 is a private trip noted Personal, with auto route off.
		assertEquals("Personal", field(editor, R.id.trip_edit_note));
		assertTrue(((CheckBox) editor.findViewById(R.id.trip_edit_private)).isChecked());
		assertFalse(((CheckBox) editor.findViewById(R.id.trip_edit_auto_route)).isChecked());
		// Only the start is named; the end stays blank.
		type(editor, R.id.trip_edit_start, "Home");
		type(editor, R.id.trip_edit_note, "Gym");
		clickText(editor, "Save");
		// Save finishes the editor with SAVE_AOK before the result is handed to the list.
		assertEquals(TripLogListWindow.INTENT_RESULTCODE_SAVE_AOK, shadowOf(editor).getResultCode());
		returnTo(trips, editor);
		assertEquals("Home", text(row(list, 0), R.id.trip_log_list_item_from));
		// The end has no name, so the recorded place still shows there.
		assertEquals(trip.originalEnd, text(row(list, 0), R.id.trip_log_list_item_to));

		// Named now: an update
		tap(list, 0);
		editor = open(trips.get(), EditTripLogDetailWindow.class).get();
		assertEquals("Home", field(editor, R.id.trip_edit_start));
		assertEquals("Gym", field(editor, R.id.trip_edit_note));
		type(editor, R.id.trip_edit_end, "Gym");
		// The click clears the private box, so after the save row 0 is no longer marked.
		click(editor, R.id.trip_edit_private);
		clickText(editor, "Save");
		returnTo(trips, editor);
		assertEquals("Gym", text(row(list, 0), R.id.trip_log_list_item_to));
		assertFalse(marked(list, 0));

		tap(list, 0);
		editor = open(trips.get(), EditTripLogDetailWindow.class).get();
		// Remove names in the menu finishes the editor so that its result can be returned.
		shadowOf(editor).clickMenuItem(R.string.trip_editor_remove_names);
		idle();
		// Out of coverage the reload fails; the screen turns and loads once back online
		online(false);
		returnTo(trips, editor);
		trips.recreate();
		online(true);
		// recreate made a new activity, so once back online a pause and resume makes it load, and
		// the list is looked up again.
		trips.pause().resume();
		idle();
		list = list(trips.get());
		// With both names removed, both columns fall back to the recorded places.
		assertEquals(trip.originalStart, text(row(list, 0), R.id.trip_log_list_item_from));
		assertEquals(trip.originalEnd, text(row(list, 0), R.id.trip_log_list_item_to));
	}

	@Test
	public void tripEditorShowsTheServiceFailure() {
		VehicleDetailsWindow details = soloDetails();
		TripLogListWindow trips = trips(details);
		tap(list(trips), 0);
		// The tap's intent is taken instead of opening the editor, so the trip inside it can be
		// changed first.
		Intent intent = shadowOf(trips).getNextStartedActivity();
		TripLog trip = (TripLog) intent.getSerializableExtra(EditTripLogDetailWindow.EXTRA_TRIP_LOG_OBJECT);
		// With this id the service refuses the save as an unknown trip. The editor shows the
		// message in an alert and stays open.
		trip.logBookTripId = 1;
		EditTripLogDetailWindow editor = start(EditTripLogDetailWindow.class,
				intent.putExtra(EditTripLogDetailWindow.EXTRA_TRIP_LOG_OBJECT, trip));
		clickText(editor, "Save");
		assertEquals("Unknown trip 1", alertMessage());
		assertFalse(editor.isFinishing());
	}
}
