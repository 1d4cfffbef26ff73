package za.co.jalravia.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import za.co.jalravia.AppTestCase;
import za.co.jalravia.R;

/** Steps of the vehicle tests (details, logs, notifications, reports), as a user takes them. */
public abstract class VehicleTestCase extends AppTestCase {

	/** Signs in as solo (one vehicle), runs the after-login service and opens the details window. */
	protected static VehicleDetailsWindow soloDetails() {
		LoginWindow login = signIn("solo", "solo123");
		runAfterLoginService();
		return next(login, VehicleDetailsWindow.class);
	}

	/** Hands the finished activity's result to its caller, which then resumes. */
	protected static void returnTo(ActivityController<?> caller, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(caller.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		caller.pause().resume();
		idle();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Sets the date picker shown last and presses its Done button. */
	protected static void pick(Calendar date) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		press(picker, AlertDialog.BUTTON_POSITIVE);
	}

	protected static Calendar daysAgo(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -days);
		return day;
	}

	protected static String text(View row, int id) {
		TextView view = row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	protected static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		idle();
	}

	/** Long-presses the row and picks the context menu's item with the title. */
	protected static void contextItem(ListView list, int position, String title) {
		assertTrue(list.showContextMenuForChild(row(list, position)));
		AlertDialog menu = dialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	/** Opens a log from the details window through the start/end date dialog, as set. */
	protected static void openLog(VehicleDetailsWindow details, String button) {
		clickText(details, button);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
	}

	/** Opens the trip log dialog, sets its rows with the pickers and accepts. */
	protected static void range(VehicleDetailsWindow details, int startDaysAgo, int endDaysAgo) {
		clickText(details, "Trip log");
		ListView rows = dialog().findViewById(R.id.datetime_picker_dlg_listview);
		AlertDialog dates = dialog();
		tap(rows, 0);
		pick(daysAgo(startDaysAgo));
		tap(rows, 1);
		pick(daysAgo(endDaysAgo));
				press(dates, AlertDialog.BUTTON_POSITIVE);
	}

	protected static ListView list(Activity activity) {
		return activity.findViewById(R.id.log_list_listview);
	}

	protected static Button button(Activity activity, int id) {
		return activity.findViewById(id);
	}
}
