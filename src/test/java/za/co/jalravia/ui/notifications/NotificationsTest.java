/*
 * Covers the notification slots of a vehicle: a disclaimer that must be accepted, the list of
 * numbered slots, the slot editor's checks, and saving and deleting through the service. slots
 * opens the list, accepts the disclaimer if it shows, and follows the list window started after
 * it. Changes are checked on the open list and again after reopening. An offline save and an
 * expired session are checked for what they keep or skip.
 */
package za.co.jalravia.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import za.co.jalravia.R;
import za.co.jalravia.stub.TrackerService;
import za.co.jalravia.ui.MainWindow;
import za.co.jalravia.ui.VehicleDetailsWindow;
import za.co.jalravia.ui.VehicleTestCase;
import za.co.jalravia.utils.AppSettings;

public class NotificationsTest extends VehicleTestCase {

	/** Opens the notifications of the details window's vehicle, accepting the disclaimer once. */
	private static ActivityController<NotificationListWindow> slots(VehicleDetailsWindow details) {
		clickText(details, "Notifications");
		ActivityController<NotificationListWindow> slots = open(details, NotificationListWindow.class);
		// dialog() is the latest dialog shown, so whether it is still showing tells if this
		// opening put up the disclaimer. Accepting starts another list window, which the test
		// follows.
		if (dialog().isShowing()) {
			assertEquals(details.getString(R.string.disclaimer_notice),
					((TextView) dialog().findViewById(R.id.about_text)).getText().toString());
			press(dialog(), AlertDialog.BUTTON_POSITIVE);
			slots = open(slots.get(), NotificationListWindow.class);
		}
		return slots;
	}

	private static ListView list(ActivityController<NotificationListWindow> slots) {
		return (ListView) slots.get().findViewById(R.id.notification_list_listview);
	}

	private static EditNotificationActivity edit(ActivityController<NotificationListWindow> slots, int position) {
		// Tapping a row opens the editor for that slot.
		tap(list(slots), position);
		return open(slots.get(), EditNotificationActivity.class).get();
	}

	@Test
	public void disclaimerDeclineClosesTheWindow() {
		VehicleDetailsWindow details = soloDetails();
		clickText(details, "Notifications");
		NotificationListWindow window = next(details, NotificationListWindow.class);
		// Declining finishes the window and starts nothing else.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(window.isFinishing());
		assertNull(shadowOf(window).getNextStartedActivity());
	}

	@Test
	public void notificationSlotsAreEditedSavedAndCleared() {
		VehicleDetailsWindow details = soloDetails();
		ActivityController<NotificationListWindow> slots = slots(details);
		ListView list = list(slots);
		// Twelve slots numbered from 01. Slot 0 has a phone and two events, slot 1 has an email,
		// and slot 2 is empty.
		assertEquals(12, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("01", text(first, R.id.notification_log_list_item_pos));
		assertEquals("0825550101", text(first, R.id.notification_log_list_item_mobilenumber));
		assertEquals("Over Speeding, Low Battery", text(first, R.id.notification_log_list_item_desc));
		assertEquals("solo@example.com", text(row(list, 1), R.id.notification_log_list_item_email));
		assertEquals("Empty Slot", text(row(list, 2), R.id.notification_log_list_item_empty));

		// Slot 2 is empty, so it is the one that gets filled.
		EditNotificationActivity editor = edit(slots, 2);
		type(editor, R.id.autocomplete_email, "me@example.com");
		// Events are switched on by tapping their labels.
		clickText(editor, "Ignition On");
		clickText(editor, "Tow Alert");
		// Offline the save fails, and the next one, with no new edit, still sends the edits
		online(false);
		clickText(editor, "Save");
		// The offline save shows the no-internet message in an alert and leaves the editor open
		// for another try.
		assertEquals(editor.getString(R.string.error_no_internet), alertMessage());
		online(true);
		clickText(editor, "Save");
		returnTo(slots, editor);
		assertEquals("me@example.com", text(row(list, 2), R.id.notification_log_list_item_email));
		assertEquals("Ignition On, Tow Alert", text(row(list, 2), R.id.notification_log_list_item_desc));

		// Delete turns slot 0 into an empty slot at once in the open list.
		contextItem(list, 0, "Delete");
		assertEquals("Empty Slot", text(row(list, 0), R.id.notification_log_list_item_empty));
		// The service keeps both changes
		list = list(slots(details));
		assertEquals("Empty Slot", text(row(list, 0), R.id.notification_log_list_item_empty));
		assertEquals("Ignition On, Tow Alert", text(row(list, 2), R.id.notification_log_list_item_desc));
	}

	@Test
	public void slotChecksAndUnchangedSlotClosesWithoutACall() {
		ActivityController<NotificationListWindow> slots = slots(soloDetails());
		EditNotificationActivity editor = edit(slots, 2);
		// Three checks run in this order, each with its own toast: no phone or email, a malformed
		// email, then no active event.
		clickText(editor, "Save");
		assertEquals("Cell number or Email must be specified", ShadowToast.getTextOfLatestToast());
		type(editor, R.id.autocomplete_email, "me@example");
		clickText(editor, "Save");
		assertEquals(editor.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
		type(editor, R.id.autocomplete_email, "me@example.com");
		clickText(editor, "Save");
		assertEquals("At least 1 event must be active", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		// Only finished; this editor's result is never handed back to the list.
		editor.finish();
		// Only a new slot takes the user's defaults: the slot with an email gets no phone
		AppSettings settings = new AppSettings(editor);
		settings.saveUserDefaultEmail("me@example.com");
		settings.saveUserDefaultPhoneNumber("0825550199");
		editor = edit(slots, 1);
		// Slot 1 already has an email, so the saved default phone is not filled in.
		assertEquals("", text(editor, R.id.autocomplete_phonenumber));
		// A call now would find the session expired and open the sign-in screen
		TrackerService.reset();
		// The slot is unchanged, so Save finishes with RESULTCODE_AOK and starts no sign-in
		// screen, which shows no call was made.
		clickText(editor, "Save");
		assertEquals(EditNotificationActivity.RESULTCODE_AOK, shadowOf(editor).getResultCode());
		assertTrue(editor.isFinishing());
		assertNull(shadowOf(editor).getNextStartedActivity());
	}

	@Test
	public void aSlotThatFailsToLoadIsLeftOut() {
		// Signs in as demo, an account whose vehicle list has at least seven rows.
		MainWindow main = next(signIn("demo", "demo123"), MainWindow.class);
		// The spare's unit refuses its third and last slots
		row((ListView) main.findViewById(R.id.VehiclesListView), 6).performClick();
		ListView list = list(slots(next(main, VehicleDetailsWindow.class)));
		// Ten of the twelve slots load. The rest keep their own numbers, so row 2 is slot 04 and
		// the last row is slot 11.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("04", text(row(list, 2), R.id.notification_log_list_item_pos));
		assertEquals("11", text(row(list, 9), R.id.notification_log_list_item_pos));
	}
}
