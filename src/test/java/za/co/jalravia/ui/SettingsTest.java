/*
 * Robolectric tests of the About and settings windows, the ways a session ends, and the options
 * menu several windows share, using MainWindowTest's menu, select and signInToList helpers.
 * Settings are checked by reading AppSettings after the UI changes them, and by reopening windows
 * to see the stored values shown again. The session tests follow each path back to LoginWindow: an
 * expired session on refresh, a timeout intent, menu log-out, and a window resumed after its token
 * was cleared. The menu test checks which items each window shows or hides.
 */
package za.co.jalravia.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.jalravia.ui.MainWindowTest.menu;
import static za.co.jalravia.ui.MainWindowTest.select;
import static za.co.jalravia.ui.MainWindowTest.signInToList;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import za.co.jalravia.AppTestCase;
import za.co.jalravia.R;
import za.co.jalravia.stub.TrackerService;
import za.co.jalravia.ui.settings.GeneralSettingsWindow;
import za.co.jalravia.ui.settings.MainSettingsWindow;
import za.co.jalravia.ui.settings.UserDetailsSettingsWindow;
import za.co.jalravia.utils.AppSettings;

/**
 * About, settings, the session and the shared menu.
 */
public class SettingsTest extends AppTestCase {

	static void assertStarted(Activity from, Class<?> type) {
		// getNextStartedActivity removes the intent it returns, so calls in a row check successive
		// starts.
		assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersionAndWorkingLink() {
		MainWindow main = signInToList();
		select(main, R.id.menuitem_about);
		AboutWindow about = next(main, AboutWindow.class);
		assertEquals("About", about.getTitle().toString());
		assertEquals("Version: 1.0", text(about, R.id.about_version_text));
		TextView description = (TextView) about.findViewById(R.id.about_text);
		assertTrue(description.getText().toString().startsWith("Tracker shows where your vehicles are"));
		// Without LinkMovementMethod the link span would not react to taps.
		assertTrue(description.getMovementMethod() instanceof LinkMovementMethod);
		URLSpan[] links = ((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class);
		assertEquals(1, links.length);
		// URLSpan.onClick starts an ACTION_VIEW intent for its URL, which the shadow records.
		links[0].onClick(description);
		Intent view = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.example.com/", view.getDataString());
	}

	@Test
	public void settingsStoreRefreshRateGpsAndUserDefaults() {
		MainWindow main = signInToList();
		select(main, R.id.menuitem_settings);
		MainSettingsWindow settings = next(main, MainSettingsWindow.class);
		assertEquals("Version: 1.0", text(settings, R.id.settings_appversion_label));
		ListView options = (ListView) settings.findViewById(R.id.optionsList);
		// Two options: general settings at position 0 and user details at position 1.
		assertEquals(2, options.getCount());

		shadowOf(options).performItemClick(0);
		GeneralSettingsWindow general = next(settings, GeneralSettingsWindow.class);
		Spinner refreshRate = (Spinner) general.findViewById(R.id.general_settings_refresh_rate_spinner);
		AppSettings appSettings = new AppSettings(general);
		// Each position p stands for p + 1 minutes, so position 2 shows 3 minutes and stores 180
		// seconds; only position 0 uses the singular.
		for (int position = 4; position >= 0; position--) {
			refreshRate.setSelection(position);
			idle();
			assertEquals(position + 1 + (position == 0 ? " minute" : " minutes"), refreshRate.getSelectedItem());
			assertEquals((position + 1) * 60, appSettings.getRefreshIntervalInSeconds());
		}
		refreshRate.setSelection(2);
		idle();
		// One click turns GPS on, so the box starts unchecked.
		click(general, R.id.general_settings_show_gps_checkbox);
		assertTrue(appSettings.getShowGps());
		// Reopening the general window shows the stored rate position and the GPS tick.
		shadowOf(options).performItemClick(0);
		general = next(settings, GeneralSettingsWindow.class);
		assertEquals(2, ((Spinner) general.findViewById(R.id.general_settings_refresh_rate_spinner)).getSelectedItemPosition());
		assertTrue(((CheckBox) general.findViewById(R.id.general_settings_show_gps_checkbox)).isChecked());
		// vehicle details show the GPS coordinates
		MainWindowTest.row(main, 0).performClick();
		VehicleDetailsWindow details = next(main, VehicleDetailsWindow.class);
		// With GPS on, a line break and bracketed coordinates starting with S follow the location.
		assertTrue(text(details, R.id.vehicle_details_location).contains("\n(S "));

		shadowOf(options).performItemClick(1);
		UserDetailsSettingsWindow user = next(settings, UserDetailsSettingsWindow.class);
		// The username field shows the signed-in name.
		assertEquals("demo", text(user, R.id.userdetailssettings_username_edit));
		// The email is stored without its surrounding spaces.
		type(user, R.id.autocomplete_email, " me@example.com ");
		type(user, R.id.autocomplete_phonenumber, "+27821234567");
		clickText(user, R.string.save);
		// Valid input closes the window on save.
		assertTrue(user.isFinishing());
		assertEquals("me@example.com", appSettings.getUserDefaultEmail());
		// The saved default also answers the last-address lookup for argument 3, and each list
		// holds only the one value saved.
		assertEquals("me@example.com", appSettings.getLastReportEmailAddress(3));
		assertArrayEquals(new String[] { "me@example.com" }, appSettings.getEmails());
		assertArrayEquals(new String[] { "+27821234567" }, appSettings.getPhoneNumbers());
		// A fresh window reads the stored phone back into its field.
		user = start(UserDetailsSettingsWindow.class, new Intent());
		assertEquals("+27821234567", text(user, R.id.autocomplete_phonenumber));
	}

	@Test
	public void userDetailsCheckEmailAndPhone() {
		signIn("demo", "demo123");
		// The window is started directly, with an empty intent, after signing in.
		UserDetailsSettingsWindow user = start(UserDetailsSettingsWindow.class, new Intent());
		AppSettings appSettings = new AppSettings(user);
		type(user, R.id.autocomplete_email, "me@example");
		clickText(user, R.string.save);
		assertEquals(user.getString(R.string.invalid_email), alertMessage());
		// The rejected email leaves the stored default empty.
		assertEquals("", appSettings.getUserDefaultEmail());
		// Each dialog is dismissed before the next save raises another.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		type(user, R.id.autocomplete_email, "me@example.com");
		// The form accepted elsewhere is a plus and 11 digits. These fail: a local number starting
		// with 0, and a plus with 10 or with 12 digits.
		for (String phone : new String[] { "0821234567", "+2782123456", "+278212345678" }) {
			type(user, R.id.autocomplete_phonenumber, phone);
			clickText(user, R.string.save);
			assertEquals(user.getString(R.string.invalid_phone_number), alertMessage());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// the email passed its check and was saved; the phone was not
		assertEquals("me@example.com", appSettings.getUserDefaultEmail());
		assertEquals("", appSettings.getUserDefaultPhoneNumber());
		assertFalse(user.isFinishing());

		// Empty email and phone pass, so saving the new username alone closes the window.
		type(user, R.id.autocomplete_email, "");
		type(user, R.id.autocomplete_phonenumber, "");
		type(user, R.id.userdetailssettings_username_edit, "demo2");
		clickText(user, R.string.save);
		assertTrue(user.isFinishing());
		assertEquals("demo2", appSettings.getUsername());
		// A new username with an email: the email is the new name's
		user = start(UserDetailsSettingsWindow.class, new Intent());
		type(user, R.id.userdetailssettings_username_edit, "demo3");
		type(user, R.id.autocomplete_email, "me3@example.com");
		clickText(user, R.string.save);
		assertEquals("me3@example.com", appSettings.getUserDefaultEmail());
	}

	@Test
	public void expiredSessionTimeoutAndMenuLogOutReturnToSignIn() {
		MainWindow main = signInToList();
		// After the stub is reset, the refresh is treated as an expired session: LoginWindow
		// starts and the toast shows.
		TrackerService.reset();
		select(main, R.string.menu_vehicles_refresh);
		assertStarted(main, LoginWindow.class);
		assertEquals(main.getString(R.string.toast_session_expired), ShadowToast.getTextOfLatestToast());

		// a timeout sends the sign-in screen this action and message
		Intent timeout = new Intent(main, LoginWindow.class).setAction(LoginWindow.INTENT_ACTION_LOGOUT_ON_ERROR)
				.putExtra(LoginWindow.INTENT_XTRA_ERRMSG_STR, main.getText(R.string.error_communication_failure));
		start(LoginWindow.class, timeout);
		// The sign-in window shows the extra's message in a dialog.
		assertEquals(main.getString(R.string.error_communication_failure), alertMessage());

		select(main, R.string.menu_logout_label);
		assertTrue(main.isFinishing());
		// Menu log-out finishes the window and empties the token.
		assertEquals("", main.getLoginAuthToken());
		assertStarted(main, LoginWindow.class);
	}

	@Test
	public void logOutFromMenuAndResumedScreenWithoutTokenLogsOut() {
		LoginWindow login = signIn("demo", "demo123");
		// An ActivityController, unlike next(), lets the test pause and resume this window later;
		// it takes the intent that sign-in started.
		ActivityController<MainWindow> controller = Robolectric.buildActivity(MainWindow.class,
				shadowOf(login).getNextStartedActivity()).setup();
		idle();
		MainWindow main = controller.get();
		select(main, R.id.menuitem_settings);
		MainSettingsWindow settings = next(main, MainSettingsWindow.class);
		select(settings, R.string.menu_logout_label);
		assertTrue(settings.isFinishing());
		assertStarted(settings, LoginWindow.class);

		// Main still exists after the log-out from settings; resuming it finds no token, so it
		// finishes and starts LoginWindow itself.
		controller.pause().resume();
		idle();
		assertTrue(main.isFinishing());
		assertStarted(main, LoginWindow.class);
		// Only that one start happened.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void sharedMenuOpensVehiclesEmergencyAboutSettings() {
		MainWindow main = signInToList();
		select(main, R.id.menuitem_about);
		assertStarted(main, AboutWindow.class);
		select(main, R.id.menuitem_emergency);
		EmergencyWindow emergency = next(main, EmergencyWindow.class);
		Menu menu = menu(emergency);
		// The emergency window leaves out its own item, leaving three.
		assertNull(menu.findItem(R.id.menuitem_emergency));
		assertEquals(3, menu.size());
		select(emergency, R.id.menuitem_vehicles);
		assertStarted(emergency, MainWindow.class);
		select(emergency, R.id.menuitem_about);
		assertStarted(emergency, AboutWindow.class);
		select(emergency, R.id.menuitem_settings);
		MainSettingsWindow settings = next(emergency, MainSettingsWindow.class);
		// The settings item is there but hidden, which only a prepared menu shows.
		assertFalse(menu(settings).findItem(R.id.menuitem_settings).isVisible());
		select(settings, R.id.menuitem_emergency);
		assertStarted(settings, EmergencyWindow.class);
	}
}
