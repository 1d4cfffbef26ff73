/*
 * Exercises playback end to end in the map window. The solo user's one vehicle is tapped, the
 * playback dialog is filled in, and the returned track is drawn, stepped, played through
 * recreation, tapped and restyled before back returns to the vehicle view. A second test checks
 * that the dialog rejects a future date and reports a day with no track. Helpers read and click
 * rows of the dialog's list and set its date picker. assertShown proves a position is current by
 * the last-drawn marker, its ring width and the callout.
 */
package za.co.jalravia.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.core.map.Graphic;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import za.co.jalravia.R;
import za.co.jalravia.domains.PlaybackPosition;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.ui.VehicleDetailsWindow;
import za.co.jalravia.utils.AppSettings;
import za.co.jalravia.utils.DateUtil;

/** Replaying the track of the one vehicle on the map. */
public class PlaybackTest extends MapTestCase {

	@Test
	public void playbackStepsThroughTheTrack() throws Exception {
		ActivityController<MapWindow> controller = playbackDialog();
		MapWindow window = controller.get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Defaults are today, midnight and 24 hours. Each row reads as its label and value joined
		// by a newline.
		assertEquals("Date\n" + DateFormat.format("EEE, dd MMM, yyyy", Calendar.getInstance()), row(dialog, 0));
		assertEquals("Start time\n12:00AM", row(dialog, 1));
		assertEquals("Duration\n24 Hour", row(dialog, 2));

		// Yesterday, for 48 hours
		dialog.findViewById(R.id.playback_dlg_yesterday_btn).performClick();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		assertEquals("Date\n" + DateFormat.format("EEE, dd MMM, yyyy", yesterday), row(dialog, 0));
		clickRow(dialog, 2);
		ListView hours = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Item 6 of the duration list is expected to be 48 hours.
		hours.performItemClick(hours, 6, 6);
		assertEquals("Duration\n48 Hour", row(dialog, 2));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The track is drawn, its first position marked with its time, event and speed
		PlaybackPosition[] track = window.arrayOfPlaybackPositions.positions;
		// The track comes back in time order, never going backwards.
		assertTrue(track.length >= 18);
		for (int i = 1; i < track.length; i++)
			assertFalse(track[i - 1].rtcDateTime.after(track[i].rtcDateTime));
		// One marker is drawn per position.
		assertEquals(track.length, window.vehiclesLayer.getGraphicIDs().length);
		assertEquals(View.VISIBLE, window.playbackToolbar.getVisibility());
		assertShown(window, track[0]);
		assertEquals(MapWindow.VIEWMODE.PLAYBACK, window.viewMode);

		// Play moves on a position a second, also when the window is recreated (turned);
		// pause, forward, back and reset step while paused, and a paused playback stays paused
		window.findViewById(R.id.map_toolbar_playback_playpause_btn).performClick();
		// Forward is disabled while playing.
		assertFalse(window.findViewById(R.id.map_toolbar_playback_fwd_btn).isEnabled());
		// One second before recreation and one after reach the third position, so playing carries
		// on across a turn.
		idleFor(1000);
		window = recreate(controller);
		idleFor(1000);
		assertShown(window, track[2]);
		// Paused before the next recreation, two more seconds leave it on the third position, and
		// forward is enabled again.
		window.findViewById(R.id.map_toolbar_playback_playpause_btn).performClick();
		window = recreate(controller);
		assertTrue(window.findViewById(R.id.map_toolbar_playback_fwd_btn).isEnabled());
		idleFor(2000);
		assertEquals(track[2], PlaybackRunnable.getInstance().getCurrentPosition());
		assertEquals(DateUtil.formatAsGMTSimple(track[2].rtcDateTime), calloutText(window, R.id.callout_vehicle_title));
		window.findViewById(R.id.map_toolbar_playback_fwd_btn).performClick();
		assertShown(window, track[3]);
		// Two steps back from the fourth position land on the second.
		window.findViewById(R.id.map_toolbar_playback_rwd_btn).performClick();
		window.findViewById(R.id.map_toolbar_playback_rwd_btn).performClick();
		assertShown(window, track[1]);
		window.findViewById(R.id.map_toolbar_playback_reset_btn).performClick();
		assertShown(window, track[0]);

		// A tap on a position selects it (the first marker drawn, where markers overlap)
		Graphic first = window.vehiclesLayer.getGraphic(window.vehiclesLayer.getGraphicIDs()[0]);
		// After reset, the first position is current and drawn last, so the first marker drawn
		// belongs to another position; tapping its point must select that one.
		PlaybackPosition tapped = window.arrayOfPlaybackPositions.getPlaybackPositionByPosition(position(first));
		assertFalse(tapped == track[0]);
		tap(window, PlaybackPosition.getAGSPoint(tapped));
		assertShown(window, tapped);

		// Markers in place of status icons, kept for a username that the user details screen
		// saved as typed, with an outer space
		AppSettings settings = new AppSettings(window);
		// The marker choice must still be read back with getPlaybackStatusIconPreference(null)
		// after the stored username changes this way.
		settings.saveUsername(" " + settings.getUsername());
		pick(window, window.getString(R.string.menu_playback_icon_type_MARKER_label));
		assertEquals("Markers", settings.getPlaybackStatusIconPreference(null));
		// Counts markers whose bitmap equals their position's status icon; once markers are
		// chosen, none may.
		int statusIcons = 0;
		for (int id : window.vehiclesLayer.getGraphicIDs()) {
			Graphic g = window.vehiclesLayer.getGraphic(id);
			PlaybackPosition p = window.arrayOfPlaybackPositions.getPlaybackPositionByPosition(position(g));
			statusIcons += bitmap(g).sameAs(icon(window, PlaybackPosition.getStatusIconId(p))) ? 1 : 0;
		}
		assertEquals(0, statusIcons);

		// Back returns to the vehicle
		window.onBackPressed();
		// Back leaves playback for the vehicle view: the toolbar is hidden, one marker is drawn,
		// the callout returns to the vehicle and the window stays open.
		assertEquals(MapWindow.VIEWMODE.VEHICLE, window.viewMode);
		assertEquals(View.GONE, window.playbackToolbar.getVisibility());
		assertEquals(1, window.vehiclesLayer.getGraphicIDs().length);
		assertEquals("SL 11 MN GP", calloutText(window, R.id.callout_vehicle_title));
		assertFalse(window.isFinishing());
	}

	@Test
	public void playbackPeriodChecks() throws Exception {
		MapWindow window = playbackDialog().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		// Tomorrow has not begun
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		pickDate(dialog, day);
		// Confirming shows the not-in-future alert, and no track is loaded.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(window.getString(R.string.mapwindow_err_playback_datetime_not_in_future), alertMessage());
		assertNull(window.arrayOfPlaybackPositions);

		// A month ago has no track
		day.add(Calendar.DATE, -31);
		// Tomorrow minus 31 days is 30 days ago. The empty result shows as a toast, and the view
		// stays on the vehicle.
		pickDate(dialog, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(window.getString(R.string.mapwindow_err_playback_no_trips), ShadowToast.getTextOfLatestToast());
		assertNull(window.arrayOfPlaybackPositions);
		assertEquals(MapWindow.VIEWMODE.VEHICLE, window.viewMode);
	}

	/** The solo user's map from the details' map button, with the playback dialog open. */
	private static ActivityController<MapWindow> playbackDialog() throws Exception {
		// Solo signs in straight to the details screen. Its map button opens a map with the one
		// vehicle, whose callout offers the playback text.
		VehicleDetailsWindow details = signedIn("solo", VehicleDetailsWindow.class);
		clickText(details, R.string.map);
		ActivityController<MapWindow> controller = open(details, MapWindow.class);
		MapWindow window = controller.get();
		Vehicle car = window.vehicles[0];
		assertEquals(1, window.vehiclesLayer.getGraphicIDs().length);
		tap(window, car.getCurrentStatus().getAgsPoint());
		assertEquals("SL 11 MN GP", calloutText(window, R.id.callout_vehicle_title));
		clickText(window, R.string.playback);
		return controller;
	}

	private static String row(AlertDialog dialog, int position) {
		// Asks the adapter for the row's view and reads its label and value from it.
		ListView list = dialog.findViewById(R.id.datetime_picker_dlg_listview);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.playback_dlg_list_item_label)).getText() + "\n"
				+ ((TextView) row.findViewById(R.id.playback_dlg_list_item_value)).getText();
	}

	private static void clickRow(AlertDialog dialog, int position) {
		ListView list = dialog.findViewById(R.id.datetime_picker_dlg_listview);
		// Passes the adapter's row view, position and id as a user's click would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private static void pickDate(AlertDialog dialog, Calendar day) {
		clickRow(dialog, 0);
		// The date row opens a DatePickerDialog; updateDate sets the day and the positive button
		// confirms it.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static long position(Graphic marker) {
		// Each playback marker carries its position number as a string, keyed by
		// PlaybackPosition's class name.
		return Long.parseLong((String) marker.getAttributeValue(PlaybackPosition.class.getName()));
	}

	/** The position is the current one: its marker, drawn last, has the ring round its status icon. */
	private static void assertShown(MapWindow window, PlaybackPosition position) {
		assertEquals(position, PlaybackRunnable.getInstance().getCurrentPosition());
		int[] ids = window.vehiclesLayer.getGraphicIDs();
		Graphic marker = window.vehiclesLayer.getGraphic(ids[ids.length - 1]);
		assertEquals(position.position, position(marker));
		// The ring makes the current marker 6 pixels wider than the plain status icon.
		assertEquals(icon(window, PlaybackPosition.getStatusIconId(position)).getWidth() + 6, bitmap(marker).getWidth());
		assertEquals(DateUtil.formatAsGMTSimple(position.rtcDateTime), calloutText(window, R.id.callout_vehicle_title));
		assertEquals(position.eventList[0] + " " + position.speed + " km/h", calloutText(window, R.id.callout_vehicle_details));
	}
}
