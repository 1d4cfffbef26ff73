/*
 * Logs a user in and runs the post-login steps as a chain of local broadcasts. doLogin sends the
 * credentials through a UiWebServiceTask; on success it stores the token and username and
 * broadcasts LOGIN_SUCCESS. The receiver registered in onResume handles each step in turn: it
 * starts AfterLoginIntentService, creates a device entry, then broadcasts GET_VEHICLES. That step
 * fetches the vehicle list and broadcasts VEHICLES_LOADED, which picks the next activity through
 * handleVehiclesReturned. The receiver exists only between onResume and onPause, so broadcasts
 * sent while the screen is paused are not handled.
 */
package za.co.jalravia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.jalravia.R;
import za.co.jalravia.TrackerApplication;
import za.co.jalravia.domains.ArrayOfVehicles;
import za.co.jalravia.domains.LoginDetail;
import za.co.jalravia.services.AfterLoginIntentService;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.services.RestClient;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.utils.AppSettings;
import za.co.jalravia.utils.JSONUtil;

public class LoginWindow extends BaseActivity {

    /**
     * Action names for the local broadcast chain; each one is matched in the receiver built in
     * onResume.
     */
    public static final String BROADCAST_ACTION_LOGIN_SUCCESS = "BROADCAST_ACTION_LOGIN_SUCCESS";
    public static final String BROADCAST_XTRA_AUTH_TOKEN = "BROADCAST_XTRA_AUTH_TOKEN";

    public static final String BROADCAST_ACTION_GET_VEHICLES = "BROADCAST_ACTION_GET_VEHICLES";

    public static final String BROADCAST_ACTION_VEHICLES_LOADED = "BROADCAST_ACTION_VEHICLES_LOADED";
    public static final String BROADCAST_XTRA_VEHICLES = "BROADCAST_XTRA_VEHICLES";

    /**
     * Boolean extra read by EmergencyWindow to decide whether to hide its options menu.
     */
    public static final String INTENT_EXTRA_FROM_LOGIN_WINDOW = "INTENT_EXTRA_FROM_LOGIN_WINDOW";

    /**
     * An intent with this action opens the screen and shows the message carried under
     * INTENT_XTRA_ERRMSG_STR.
     */
    public final static String INTENT_ACTION_LOGOUT_ON_ERROR = "INTENT_ACTION_LOGOUT_ON_ERROR";
    public final static String INTENT_XTRA_ERRMSG_STR = "INTENT_BUNDLE_ERRMSG_STR";


    protected EditText passwordEditText;

    private EditText usernameEditText;
    /**
     * Replaced with a new instance on every onResume and unregistered in onPause, so at most one
     * is registered at a time.
     */
    private BroadcastReceiver breceiver;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreateNoWindowTitle(savedInstanceState);
        super.setContentView(R.layout.login);
        // Any failure to get or hide the action bar is ignored, and the login form still loads.
        try {
            getSupportActionBar().hide();
        } catch (final Exception e) {
        }

        // Assigned before any listener below or the receiver in onResume reads it.
        appSettings = new AppSettings(this);

        this.usernameEditText = (EditText) this.findViewById(R.id.login_username_edit);
        // Prefills the username last saved by doLogin.
        if (appSettings != null && appSettings.getUsername() != null) {
            this.usernameEditText.setText(appSettings.getUsername(), TextView.BufferType.EDITABLE);
        }

        this.passwordEditText = (EditText) this.findViewById(R.id.login_password_edit);

        // Enter in the username field moves focus to the password field; Enter in the password
        // field submits as if the login button were pressed.
        this.usernameEditText.setOnKeyListener(new OnEnterKeyListener() {
            @Override
            protected void onEnterPressed() {
                passwordEditText.requestFocus();
            }
        });
        this.passwordEditText.setOnKeyListener(new OnEnterKeyListener() {
            @Override
            protected void onEnterPressed() {
                doLogin(findViewById(R.id.login_button));
            }
        });

        final CheckBox showPasswordCheckBox = (CheckBox) findViewById(R.id.show_password_label);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    passwordEditText.setTransformationMethod(null);
                } else {
                    passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
                }
                // keep the cursor at end
                passwordEditText.setSelection(passwordEditText.length());
            }
        });

        // Subclasses can return false from hasEmergencyButton to skip this. Otherwise the button
        // shows only after setValidLogin has been recorded by a successful doLogin. A missing view
        // makes findViewById return null, and that exception is swallowed.
        if (this.hasEmergencyButton()) {
            try {
                this.findViewById(R.id.emergency_button).setVisibility(appSettings.hasValidLoginOccurred() ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
            }
        }

        // Both messages can be raised; the logout-on-error message is displayed second.
        if (!RestClient.checkIfInternetConnection()) {
            this.displayError(TrackerApplication.INSTANCE.getString(R.string.error_no_internet));
        }
        if (INTENT_ACTION_LOGOUT_ON_ERROR.equals(this.getIntent().getAction())) {
            displayError(this.getIntent().getStringExtra(INTENT_XTRA_ERRMSG_STR));
        }
    }

    protected boolean hasEmergencyButton() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // All three chain steps share one receiver, which branches on the intent action.
        IntentFilter ifilter = new IntentFilter(BROADCAST_ACTION_LOGIN_SUCCESS);
        ifilter.addAction(BROADCAST_ACTION_VEHICLES_LOADED);
        ifilter.addAction(BROADCAST_ACTION_GET_VEHICLES);

        breceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BROADCAST_ACTION_LOGIN_SUCCESS.equals(intent.getAction())) {
                    /* clear password edit text field */
                    passwordEditText.setText("");

                    // Uses the token that doLogin stored with setLoginAuthToken before it sent
                    // this broadcast.
                    startService(new Intent(LoginWindow.this, AfterLoginIntentService.class).putExtra(
                            AfterLoginIntentService.EXTRA_AUTH_TOKEN, getLoginAuthToken()));

                    // The chain continues only when the device-entry response is a JSON object; an
                    // array response does nothing, so vehicles are not loaded.
                    new UiWebServiceTask(R.string.loading) {
                        @Override
                        protected WebServiceResponse call(MobiService mobiService) {
                            return mobiService.createMobiConsumerDeviceEntry(getLoginAuthToken(),
                                    appSettings.getBrandedProduct(), 1L);
                        }

                        @Override
                        protected void onSuccess(final JSONArray json) {
                        }

                        @Override
                        protected void onSuccess(final JSONObject json) {
                            // setPackage keeps the follow-up intent scoped to this app's package.
                            Intent loadVehicles = new Intent(BROADCAST_ACTION_GET_VEHICLES);
                            loadVehicles.setPackage(getPackageName());
                            LocalBroadcastManager.getInstance(LoginWindow.this).sendBroadcast(loadVehicles);
                        }
                    }.execute();

                } else if (BROADCAST_ACTION_GET_VEHICLES.equals(intent.getAction())) {
                    // The vehicle list is expected as a JSON array; an object response ends the
                    // chain here.
                    new UiWebServiceTask(R.string.vehiclelist_progressbar) {
                        protected WebServiceResponse call(final MobiService mobiService) {
                            return mobiService.getListOfVehicles(getLoginAuthToken());
                        }

                        @Override
                        protected void onSuccess(final JSONArray json) {
                            ArrayOfVehicles array = new ArrayOfVehicles();
                            // Fills the vehicles of the empty ArrayOfVehicles from the JSON array.
                            JSONUtil.marshal(json, array);

                            Intent vehiclesIntent = new Intent(BROADCAST_ACTION_VEHICLES_LOADED);
                            vehiclesIntent.setPackage(getPackageName());
                            vehiclesIntent.putExtra(BROADCAST_XTRA_VEHICLES, array);
                            LocalBroadcastManager.getInstance(LoginWindow.this).sendBroadcast(vehiclesIntent);
                        }

                        @Override
                        protected void onSuccess(final JSONObject json) {
                        }
                    }.execute();
                } else if (BROADCAST_ACTION_VEHICLES_LOADED.equals(intent.getAction())) {
                    // The list travels as a Serializable extra and is read back here under the
                    // same key.
                    ArrayOfVehicles array = (ArrayOfVehicles) intent.getSerializableExtra(BROADCAST_XTRA_VEHICLES);
                    Intent activityIntent = handleVehiclesReturned(array);
                    // A null intent means no navigation, which leaves the user on this screen;
                    // this method's own code never returns null.
                    if (activityIntent != null) {
                        startActivity(activityIntent);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(breceiver, ifilter);
    }

    /**
     * Chooses which activity to open based on how many vehicles are returned
     * from the API and returns an intent for that activity.
     */
    protected Intent handleVehiclesReturned(ArrayOfVehicles array) {
        // With one vehicle, the details window opens for vehicles[0] with the from-login flag.
        // With, say, three vehicles, the main window gets the whole array. With zero, the main
        // window opens with no vehicle extra.
        Intent activityIntent;
        if (array.vehicles.length == 1) {
            activityIntent = prepareIntent(getVehicleDetailsWindow());
            activityIntent.putExtra(VehicleDetailsWindow.EXTRA_START_FROM_LOGIN_BOOL, true);
            activityIntent.putExtra(VehicleDetailsWindow.EXTRA_VEHICLE_OBJ, array.vehicles[0]);
        } else if (array.vehicles.length > 1) {
            activityIntent = prepareIntent(getMainWindowActivityClass());
            activityIntent.putExtra(MainWindow.INTENT_EXTRA_ARRAY_OF_VEHICLES, array);
        } else {
            activityIntent = prepareIntent(getMainWindowActivityClass());
        }

        return activityIntent;
    }

    protected void onPause() {
        super.onPause();
        // Unregistering pairs with the registration in onResume, so no receiver outlives the
        // visible screen.
        if (breceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(breceiver);
        }
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false means no options menu is shown on the login screen.
        return false;
    }

    public void doLogin(final View theButton) {
        // Both values are trimmed, so input made only of spaces counts as empty and shows
        // login_missing without any request.
        final String username = this.usernameEditText.getText().toString().trim();
        final String password = this.passwordEditText.getText().toString().trim();

        if (username.length() == 0 || password.length() == 0) {
            this.displayError(R.string.login_missing);
        } else {
            new UiWebServiceTask(R.string.login_progressbar_auth) {
                protected WebServiceResponse call(final MobiService mobiService) {
                    return mobiService.login(username, password);
                }

                @Override
                protected void onError(final Exception e) {
                    // Every login failure reaches the user as the generic login_error text,
                    // whatever the underlying exception was.
                    super.onError(new Exception(getText(R.string.login_error).toString()));
                }

                @Override
                protected void onSuccess(final JSONArray json) {
                }

                @Override
                protected void onSuccess(final JSONObject json) {
                    LoginDetail login = new LoginDetail(json);

                    // The username is stored both globally and in settings, so the next onCreate
                    // can prefill it.
                    TrackerApplication.currentUsername = usernameEditText.getText().toString().trim();
                    // The token must be stored before the broadcast, because the receiver reads it
                    // through getLoginAuthToken and not from the extra.
                    LoginWindow.this.setLoginAuthToken(login.getAuthToken());
                    LoginWindow.this.appSettings.saveUsername(TrackerApplication.currentUsername);
                    LoginWindow.this.appSettings.setValidLogin();

                    Intent intent = new Intent(BROADCAST_ACTION_LOGIN_SUCCESS);
                    intent.setPackage(getPackageName());
                    intent.putExtra(BROADCAST_XTRA_AUTH_TOKEN, login.getAuthToken());
                    LocalBroadcastManager.getInstance(LoginWindow.this).sendBroadcast(intent);
                }
            }.execute();
        }
    }

    public void doEmergency(final View theButton) {
        Intent i = new Intent(this, EmergencyWindow.class);
        // The flag makes EmergencyWindow show no options menu, since the user is not logged in
        // yet.
        i.putExtra(INTENT_EXTRA_FROM_LOGIN_WINDOW, true);
        startActivity(i);
    }

    /**
     * Consumes only the Enter key-up event, so onEnterPressed runs once per press. Enter key-down
     * and every other key return false and pass on to the view's default handling.
     */
    private static abstract class OnEnterKeyListener implements View.OnKeyListener {

        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            boolean handled = false;

            if (isEnterPressed(event, keyCode)) {
                onEnterPressed();
                handled = true;
            }

            return handled;
        }

        private boolean isEnterPressed(final KeyEvent keyEvent, final int keyCode) {
            return keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER;
        }

        protected abstract void onEnterPressed();

    }
}
