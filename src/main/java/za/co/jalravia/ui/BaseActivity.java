package za.co.jalravia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

import za.co.jalravia.R;
import za.co.jalravia.TrackerApplication;
import za.co.jalravia.config.ArrayOfUserAccess;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.services.WebServiceTask2;
import za.co.jalravia.ui.settings.MainSettingsWindow;
import za.co.jalravia.utils.AppSettings;

/**
 * Makes use of the ActionBar compatibility library available from SherlockFragmentActivity.
 * All activities should subclass BaseActivity.
 */
public class BaseActivity extends SherlockFragmentActivity {

	public static final int MENU_GROUP_DEFAULT = 888;
	public static final int MENU_ITEM_REFRESH = Menu.NONE;
	public static final int MENU_ITEM_REPORT = Menu.NONE + 1;

	/**
	 * Static and refreshed by each activity's onCreate; getVersionNumber() returns null until some
	 * BaseActivity has been created.
	 */
	private static String versionNumber;

	/**
	 * Lets posted dialogs check that the activity is still alive before showing.
	 */
	private final WeakReference<BaseActivity> activityWeakRef = new WeakReference<BaseActivity>(this);

	protected Boolean supportWindowTitle;
	protected TrackerApplication application;
	protected AppSettings appSettings;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public static final boolean WEBSERVICE_DEBUG = false;// Loging webservice call.

	public static final int DIALOG_ID_WEBSERVICE_PROGRESS_DLG = 101010;
	public static final String DIALOG_BUNDLE_ITEM_PROGRESS_MSG_STRING = "DIALOG_BUNDLE_ITEM_PROGRESS_MSG_STRING";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreateNoWindowTitle(savedInstanceState);
		supportWindowTitle = true;
		// Clears a progress dialog restored from saved state; dismissDialog throws when none
		// exists, and that exception is ignored.
		dismissProgressDialog();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Storing null removes the token, so getLoginAuthToken() then gives its default "". A
		// screen that the sign-in screen opens (the emergency window) works signed out.
		if (TextUtils.isEmpty(getLoginAuthToken()) && !(this instanceof LoginWindow)
				&& !getIntent().getBooleanExtra(LoginWindow.INTENT_EXTRA_FROM_LOGIN_WINDOW, false)) {
			doLogout();
		}
	}

	protected void onCreateNoWindowTitle(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default
		supportWindowTitle = false;

		application = (TrackerApplication)getApplication();

		try {
			versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so a lookup failure is treated as fatal.
			throw new RuntimeException(e);
		}
	}

	protected String getLoginAuthToken() {
		return getSharedPreferences("login_token", Context.MODE_PRIVATE).getString("token", "");
	}

	protected void setLoginAuthToken(String authToken) {
		getSharedPreferences("login_token", Context.MODE_PRIVATE).edit().putString("token", authToken).commit();
	}
	
	////////////////////////////////
	// USER PRESENTED ACTION BAR MENU

	@Override
	public boolean onCreateOptionsMenu( com.actionbarsherlock.view.Menu menu ) {
		com.actionbarsherlock.view.MenuInflater inflater = super.getSupportMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( com.actionbarsherlock.view.MenuItem aMenuItem )
	{
		try
		{
			// Exceptions thrown while starting the target activity are swallowed, and the item
			// then falls through to the superclass.
			if (aMenuItem.getItemId() == R.id.menuitem_vehicles)
			{
				startActivity( getMainWindowActivityClass() );
				return true;
			}
			else if (aMenuItem.getItemId() == R.id.menuitem_emergency)
			{
                startActivity( EmergencyWindow.class );
                return true;
			}
			else if (aMenuItem.getItemId() == R.id.menuitem_about)
			{
                startActivity( AboutWindow.class );
                return true;
			}

            else if (aMenuItem.getItemId() == R.id.menuitem_settings)
            {
                startActivity( MainSettingsWindow.class );
                return true;
            }
		}
		catch (Exception ex)
		{
            //Ignored
		}

		return super.onOptionsItemSelected( aMenuItem );
	}

	// /////////////////////////// Intent Methods

	/**
	 * Override if the implementing subtype of BaseActivity should have the main window of the app.
	 * @return Class of type MainWindow that is associated with the specific implementation of the Activity implementing BaseActivity
	 *         class. In most cases the activity will be the <code>MainWindow.class</code> class.
	 */
	public Class<? extends MainWindow> getMainWindowActivityClass() {
		return MainWindow.class;
	}

	/**
	 * Override if the implementing subtype of BaseActivity should have the VehicleDetailsWindow.
	 * @return Class of type VehicleDetailsWindow that is associated with the specific implementation of the Activity implementing
	 *         BaseActivity class. In most cases the activity will be the <code>VehicleDetailsWindow.class</code> class.
	 */
	protected Class<? extends VehicleDetailsWindow> getVehicleDetailsWindow() {
		return VehicleDetailsWindow.class;
	}

	/**
	 * Prepares and starts an Android Intent to open the <code>aOpenActivityClass</code> activity.
	 * @param aOpenActivityClass
	 *            Activity class to open.
	 */
	protected void startActivity(Class<?> aOpenActivityClass) {
		startActivity(prepareIntent(aOpenActivityClass));
	}

	/**
	 * Prepares an Android Intent to open the <code>aOpenActivityClass</code> activity.
	 * @param aOpenActivityClass
	 *            Activity class to open.
	 * @return The prepared Android Intent.
	 */
	protected Intent prepareIntent(Class<?> aOpenActivityClass) {
		return new Intent(BaseActivity.this, aOpenActivityClass);
	}

	/////////////////////////// View Methods

	protected void setWindowTitle(CharSequence aTitle) {
		// Only activities created through onCreate show a window title; the no-title variant
		// leaves the flag false.
		if (supportWindowTitle) {
			setTitle(aTitle);
		}
	}

	protected void setWindowTitle(int resTitle) {
		setWindowTitle(getString(resTitle));
	}

	protected String getAppVersion() {
		return "Version: " + versionNumber;
	}

	public static String getVersionNumber(){
		return versionNumber;
	}
	

	protected void displayError(final CharSequence error) {
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(super.getString(R.string.app_name));
		dlg.setMessage(error);
		dlg.setButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Matching is case-insensitive on the message text: only errors containing
				// "session expired" log out on OK. An error with no message reads as "null".
				if (String.valueOf(error).toLowerCase().contains("session expired")) {
					doLogout();
				}
			}
		});
		final Runnable displayErrorRunnable = new Runnable() {
			@Override
			public void run() {
				// Showing a dialog for a finishing activity would throw a window-leak error, so
				// the show is skipped then.
				if (activityWeakRef.get() != null && !activityWeakRef.get().isFinishing()) {
					dlg.show();
				}
			}
		};
		runOnUiThread(displayErrorRunnable);
	}

	protected void displayError(final int errorStringId) {
		displayError(getString(errorStringId));
	}

	// ////////////////////////// Utils Methods

	protected ArrayOfUserAccess getUserAccess() throws Exception {
		final AppSettings settings = new AppSettings(this);
		// Retrieve the loaded UserAccess settings.
		return settings.getUserAccess();
	}

	// /////////////////////////// Webservice callbacks

	public void onWebCallComplete(String aMethodName, JSONObject aResult) {
	}

	public void onWebCallError(String aMethodName, Exception aWebException) {
		displayError(aWebException.getMessage());
	}

	public void onWebSessionTimeOut() {
		startActivity(getLoginWindow());
		Toast.makeText(this, R.string.toast_session_expired, Toast.LENGTH_LONG).show();
	}

	// /////////////////////////// AppSettings

	/** @return {@link AppSettings} */
	protected final AppSettings getAppSettings() {
		return application.appSettings;
	}

	// /////////////////////////// LOGOUT

	protected final void doLogout() {
		// Storing null removes the token, which triggers logout in onResume for every non-login
		// screen.
		setLoginAuthToken(null);
		Intent i = new Intent(this, getLoginWindow());
		// Navigates up to the login window, clearing activities above it when it is already on the
		// back stack.
		NavUtils.navigateUpTo(this, i);
	}

	protected Class<? extends LoginWindow> getLoginWindow() {
		return LoginWindow.class;
	}

	// //////////////////Progress Dialog

	@Override
	protected Dialog onCreateDialog(final int id, final Bundle args) {
		Log.d("Tracker", "BaseActivity::onCreateDialog() {id=" + id + "}");

		Dialog newDlg = null;

		// args must carry the message; the dialog is shown here and shown again in
		// onPrepareDialog.
		if (DIALOG_ID_WEBSERVICE_PROGRESS_DLG == id) {
			newDlg = new ProgressDialog(this);
			final ProgressDialog progressDlg = (ProgressDialog) newDlg;
			progressDlg.setMessage(args.getString(DIALOG_BUNDLE_ITEM_PROGRESS_MSG_STRING));
			progressDlg.setIndeterminate(true);

			progressDlg.show();
		} else {
			newDlg = super.onCreateDialog(id, args);
		}

		return newDlg;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		Log.d("Tracker", "BaseActivity::onPrepareDialog() {id=" + id + "}");

		if (DIALOG_ID_WEBSERVICE_PROGRESS_DLG == id) {
			((ProgressDialog) dialog).setMessage(args.getString(DIALOG_BUNDLE_ITEM_PROGRESS_MSG_STRING));
			((ProgressDialog) dialog).setIndeterminate(true);

			( (ProgressDialog)dialog ).show();
		} else {
			super.onPrepareDialog(id, dialog, args);
		}
	}

	private void dismissProgressDialog() {
		try {
			dismissDialog(DIALOG_ID_WEBSERVICE_PROGRESS_DLG);
		} catch (IllegalArgumentException ignore) {
			/* Do nothing */
		}
	}

	/**
	 * An inner class, so its callbacks act on the enclosing activity; a message id of -1 means no
	 * progress dialog.
	 */
	protected abstract class UiWebServiceTask extends WebServiceTask2 {
		protected ProgressDialog dialog;
		private final int message;

		public UiWebServiceTask() {
			this.message = -1;
		}

		public UiWebServiceTask(final int progressDlgMessageId) {
			this.message = progressDlgMessageId;
		}

		/**
		 * {@inheritDoc} <u>Make sure to call super.onPreExecute() if you override this method.</u>
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				Log.d("Tracker", "BaseActivity::onPreExecute() {hasMessage=" + (message != -1) + '}');

				if (message != -1) {
					final Bundle args = new Bundle();
					args.putString(DIALOG_BUNDLE_ITEM_PROGRESS_MSG_STRING, getString(message));

					// The managed dialog mechanism calls onCreateDialog the first time and
					// onPrepareDialog afterwards.
					final boolean result = showDialog(DIALOG_ID_WEBSERVICE_PROGRESS_DLG, args);
					if (!result) {
						Log.d("Tracker", "BaseActivity::onPreExecute():Dialog NOT created");
					} else {
						Log.d("Tracker", "BaseActivity::onPreExecute():Dialog SUCCESSFULLY created");
					}
				}
			} catch (final Exception ex) {
				Log.d("Tracker", "BaseActivity::onPreExecute()", ex);
			}
		}

		/**
		 * {@inheritDoc} <u>Make sure to call super.onPostExecute() if you override this method.</u>
		 */
		@Override
		protected void onPostExecute(WebServiceResponse result) {
			super.onPostExecute(result);

			Log.d("Tracker", "BaseActivity::onPostExecute()");
			// The dialog is dismissed twice on errors, once here and once in onError; the
			// duplicate dismissal is absorbed in dismissProgressDialog.
			dismissProgressDialog();
		}

		@Override
		protected void onError(final Exception e) {
			dismissProgressDialog();

			if (e instanceof SocketTimeoutException) {
				// A timeout is handled as a forced logout: the login screen gets the action and
				// message extras, and this activity finishes.
				Intent intent = new Intent(BaseActivity.this, LoginWindow.class);

				intent.setAction(LoginWindow.INTENT_ACTION_LOGOUT_ON_ERROR);
				intent.putExtra(LoginWindow.INTENT_XTRA_ERRMSG_STR, getText(R.string.error_communication_failure));
				startActivity(intent);
				finish();
			} else {
				displayError(e.getMessage());
			}
		}

		@Override
		protected void onSessionExpired() {
			dismissProgressDialog();

			startActivity(LoginWindow.class);
			Toast.makeText(BaseActivity.this, R.string.toast_session_expired, Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onRequestFailed() {
			dismissProgressDialog();
			displayError(R.string.ws_request_failed);
		}
	}
}
