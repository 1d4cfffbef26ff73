/*
 * Covers start-up and sign-in through the real windows against a stub tracker service. The
 * application test builds extra TrackerApplication instances with loadProperties overridden, then
 * puts back the statics they change. The sign-in tests type into the login fields, press Enter or
 * click, and follow the started activity with next(). The after-login service is run explicitly
 * before any screen that needs its data. The last test logs out and checks the emergency window's
 * sliders, which dial only when released at least halfway.
 */
package za.co.jalravia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import za.co.jalravia.AppTestCase;
import za.co.jalravia.R;
import za.co.jalravia.TrackerApplication;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.stub.TrackerService;
import za.co.jalravia.utils.AppSettings;

/**
 * The application's properties, sign in, the data fetched after it and the
 * emergency window opened from the sign-in screen.
 */
public class LoginWindowTest extends AppTestCase {

	/**
	 * Sends only a key-up Enter, then idles so any posted work runs.
	 */
	static void pressEnter(Activity activity, int id) {
		activity.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	@Test
	public void applicationLoadsPropertiesAndFallsBackWithoutUrl() {
		AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
		// With the bundled properties, the URL matches the stub's and both stored settings are
		// "1".
		assertEquals(TrackerService.url(), TrackerApplication.WEBSERVICE_URL);
		assertEquals("1", settings.getBrandedProduct());
		assertEquals("1", settings.getEmergencyVehicleId());

		// Saved so the finally block can restore the static URL that each onCreate below
		// overwrites.
		String url = TrackerApplication.WEBSERVICE_URL;
		Properties schemeless = new Properties();
		schemeless.setProperty(TrackerService.PROPERTY_URL, "127.0.0.1:8089/Mobile.svc/JSON/");
		schemeless.setProperty("za.co.jalravia.mobiconnect.emergencyVehicleId", "7");
		try {
			// Both missing properties and a URL without a scheme fall back to the fixed default
			// URL with a "No URL specified" toast.
			for (final Properties properties : new Properties[] { null, schemeless }) {
				ShadowToast.reset();
				// The initializer attaches the Robolectric application and runs onCreate, so the
				// overridden loadProperties is read during construction.
				new TrackerApplication() {
					{
						attachBaseContext(RuntimeEnvironment.getApplication());
						onCreate();
					}

					@Override
					protected Properties loadProperties() {
						return properties;
					}
				};
				assertEquals("http://api.qa.example/Mobile.svc/JSON/", TrackerApplication.WEBSERVICE_URL);
				assertEquals("No URL specified", ShadowToast.getTextOfLatestToast());
			}
			// keys present are stored, absent ones keep the stored value
			assertEquals("7", settings.getEmergencyVehicleId());
			assertEquals("1", settings.getBrandedProduct());
		} finally {
			// Restores the statics so later tests see the real application and URL.
			TrackerApplication.WEBSERVICE_URL = url;
			TrackerApplication.INSTANCE = (TrackerApplication) RuntimeEnvironment.getApplication();
		}
	}

	@Test
	public void signInWithSeveralVehiclesOpensVehicleList() throws Exception {
		LoginWindow login = start(LoginWindow.class, new Intent());
		assertEquals(View.GONE, login.findViewById(R.id.emergency_button).getVisibility());
		EditText password = (EditText) login.findViewById(R.id.login_password_edit);
		// Each click toggles between showing the password (no transformation) and masking it.
		click(login, R.id.show_password_label);
		assertNull(password.getTransformationMethod());
		click(login, R.id.show_password_label);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

		// The spaces round the username are trimmed, so it is stored as "demo".
		type(login, R.id.login_username_edit, " demo ");
		login.findViewById(R.id.login_username_edit).requestFocus();
		// Enter on the username moves focus to the password; Enter there signs in.
		pressEnter(login, R.id.login_username_edit);
		assertTrue(password.isFocused());
		type(login, R.id.login_password_edit, "demo123");
		pressEnter(login, R.id.login_password_edit);

		// A successful sign-in clears the password field and keeps a non-empty token.
		assertEquals("", password.getText().toString());
		assertTrue(login.getLoginAuthToken().length() > 0);
		AppSettings settings = new AppSettings(login);
		assertEquals("demo", settings.getUsername());
		assertEquals("demo", TrackerApplication.currentUsername);
		// Exactly one device entry reaches the stub, carrying the username and branded product.
		List<JSONObject> entries = TrackerService.deviceEntries();
		assertEquals(1, entries.size());
		assertEquals("demo", entries.get(0).getString("Username"));
		assertEquals("1", entries.get(0).getString("p_sBrandedProduct"));
		runAfterLoginService();

		MainWindow main = next(login, MainWindow.class);
		assertEquals(7, ((ListView) main.findViewById(R.id.VehiclesListView)).getCount());

		// the emergency button shows once a sign-in has succeeded on this device
		login = start(LoginWindow.class, new Intent());
		// The username is prefilled from the last sign-in.
		assertEquals("demo", ((TextView) login.findViewById(R.id.login_username_edit)).getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.emergency_button).getVisibility());
	}

	@Test
	public void signInWithOneVehicleOpensItsDetailsAndBackOpensList() {
		LoginWindow login = signIn("solo", "solo123");
		// With one vehicle, the details window opens directly for vehicle 8, and back from it
		// opens the list holding just that vehicle.
		Intent details = shadowOf(login).peekNextStartedActivity();
		assertEquals(8, ((Vehicle) details.getSerializableExtra(VehicleDetailsWindow.EXTRA_VEHICLE_OBJ)).id);
		VehicleDetailsWindow window = next(login, VehicleDetailsWindow.class);
		window.onBackPressed();
		assertTrue(window.isFinishing());
		MainWindow main = next(window, MainWindow.class);
		assertEquals(1, ((ListView) main.findViewById(R.id.VehiclesListView)).getCount());
	}

	@Test
	public void signInChecksFieldsAndPassword() {
		LoginWindow login = start(LoginWindow.class, new Intent());
		type(login, R.id.login_username_edit, "demo");
		// A password of only spaces counts as missing. A wrong one gets the login error, starts
		// nothing, leaves no token and records no valid login.
		type(login, R.id.login_password_edit, "  ");
		click(login, R.id.login_button);
		assertEquals(login.getString(R.string.login_missing), alertMessage());

		type(login, R.id.login_password_edit, "wrong");
		click(login, R.id.login_button);
		assertEquals(login.getString(R.string.login_error), alertMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", login.getLoginAuthToken());
		assertFalse(new AppSettings(login).hasValidLoginOccurred());
	}

	@Test
	public void afterLoginDataIsStoredForLaterScreens() throws Exception {
		signIn("demo", "demo123");
		runAfterLoginService();
		// Read through a fresh AppSettings on the application, so the values come from storage
		// rather than from the window.
		AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
		assertEquals("0105550101", settings.getEmergencyNumbers().getMedicalAssistanceNumber());
		assertEquals("0105550105", settings.getEmergencyNumbers().getCustomerAssistance());
		assertEquals(2, settings.getUserAccess().getMapLayers().size());
		assertTrue(settings.getExpenseTypes().expenseTypes.length > 0);
		assertEquals("1.0.0.0", settings.getTrackerAssemblyVersion());
	}

	@Test
	public void emergencyFromSignInAfterLogOutDialsSlidNumber() {
		LoginWindow login = signIn("demo", "demo123");
		runAfterLoginService();
		MainWindow main = next(login, MainWindow.class);
		// Logging out returns to sign-in, where the earlier successful sign-in makes the emergency
		// button available.
		MainWindowTest.select(main, R.string.menu_logout_label);
		login = next(main, LoginWindow.class);
		click(login, R.id.emergency_button);
		EmergencyWindow emergency = next(login, EmergencyWindow.class);
		assertFalse(emergency.isFinishing());
		// The emergency window offers no options menu.
		assertFalse(emergency.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(emergency)));
		// the concierge number is empty: no slider
		assertEquals(View.GONE, emergency.findViewById(R.id.emerg_personalConcierge_assist).getVisibility());
		assertEquals(View.GONE, emergency.findViewById(R.id.tv_emerg_personalConcierge_assist).getVisibility());
		assertEquals(View.VISIBLE, emergency.findViewById(R.id.emerg_roadside_assist).getVisibility());

		// Clears earlier started activities, so only a dial from the slider can show up.
		shadowOf(emergency).clearNextStartedActivities();
		SeekBar slider = (SeekBar) emergency.findViewById(R.id.emerg_medical_assist);
		// Released at 49, below halfway, the slider springs back to 0 and dials nothing. At 50 it
		// snaps to 100 and dials the medical assistance number stored after sign-in.
		slider.setProgress(49);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		assertEquals(0, slider.getProgress());
		assertNull(shadowOf(emergency).getNextStartedActivity());
		slider.setProgress(50);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		assertEquals(100, slider.getProgress());
		Intent dial = shadowOf(emergency).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0105550101", dial.getDataString());
	}
}
