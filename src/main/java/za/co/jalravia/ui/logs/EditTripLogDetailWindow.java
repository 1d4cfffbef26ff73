package za.co.jalravia.ui.logs;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.jalravia.R;
import za.co.jalravia.domains.TripLog;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.ui.BaseActivity;

/**
 * Names the start and end points of one trip, and sets its private flag, note and auto route. A
 * successful save or removal of the names returns TripLogListWindow.INTENT_RESULTCODE_SAVE_AOK,
 * so the list reloads.
 */
public class EditTripLogDetailWindow extends BaseActivity {

	// /////////////////////////////////////////////////////////////////////
	// Constants
	// /////////////////////////////////////////////////////////////////////

	public static final String EXTRA_TRIP_LOG_OBJECT = "EXTRA_TRIP_LOG_OBJECT";
	public static final String EXTRA_VEHICLE_OBJECT = "EXTRA_VEHICLE_OBJECT";

	// /////////////////////////////////////////////////////////////////////
	// Local objects
	// /////////////////////////////////////////////////////////////////////

	private TripLog trip;
	private Vehicle vehicle;

	// /////////////////////////////////////////////////////////////////////
	// Event handlers
	// /////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_log_edit_window);

		trip = (TripLog) getIntent().getSerializableExtra(EXTRA_TRIP_LOG_OBJECT);
		vehicle = (Vehicle) getIntent().getSerializableExtra(EXTRA_VEHICLE_OBJECT);

		// Points not named yet show the places that were recorded as hints, so a save leaves
		// them unnamed.
		((TextView) findViewById(R.id.trip_edit_start)).setText(trip.startLocation);
		((TextView) findViewById(R.id.trip_edit_start)).setHint(trip.originalStart);
		((TextView) findViewById(R.id.trip_edit_end)).setText(trip.endLocation);
		((TextView) findViewById(R.id.trip_edit_end)).setHint(trip.originalEnd);
		((TextView) findViewById(R.id.trip_edit_note)).setText(trip.note);
		((CheckBox) findViewById(R.id.trip_edit_private)).setChecked(trip.isPrivateTrip);
		((CheckBox) findViewById(R.id.trip_edit_auto_route)).setChecked(trip.autoRouteId != 0);
	}

	public void onSaveClick(View v) {
		send(false);
	}

	// /////////////////////////////////////////////////////////////////////
	// Helper private methods
	// /////////////////////////////////////////////////////////////////////

	private boolean isNamed() {
		return trip.namingSourceId != 0 || trip.namingDestinationId != 0;
	}

	private String getTextViewValue(int resId) {
		return ((TextView) findViewById(resId)).getText().toString().trim();
	}

	/**
	 * Saves the form, or removes the trip's names when remove is true. Names are created on the
	 * first save and updated after that; an empty name is left out of a create.
	 */
	private void send(final boolean remove) {
		final String startName = getTextViewValue(R.id.trip_edit_start);
		final String endName = getTextViewValue(R.id.trip_edit_end);
		final String note = getTextViewValue(R.id.trip_edit_note);
		final boolean isPrivate = ((CheckBox) findViewById(R.id.trip_edit_private)).isChecked();
		final boolean autoRoute = ((CheckBox) findViewById(R.id.trip_edit_auto_route)).isChecked();
		Log.d("Tracker", "EditTripLogDetailWindow::send() {trip=" + trip.logBookTripId + ",remove=" + remove + ",named=" + isNamed() + '}');

		new UiWebServiceTask(remove ? R.string.deleting : R.string.saving) {

			@Override
			protected WebServiceResponse call(MobiService mobiService) {
				if (remove) {
					return mobiService.deleteNamedLogBookTrip(getLoginAuthToken(), trip.logBookTripId, vehicle.id,
							trip.namingSourceId != 0, trip.namingDestinationId != 0, trip.autoRouteId != 0);
				} else if (isNamed()) {
					return mobiService.updateNamedLogBookTrip(getLoginAuthToken(), trip.logBookTripId, vehicle.id,
							startName, endName, isPrivate, note, autoRoute);
				}
				return mobiService.createNamedTrip(getLoginAuthToken(), trip.logBookTripId, vehicle.id,
						startName.length() == 0 ? null : startName, endName.length() == 0 ? null : endName, isPrivate, note, autoRoute);
			}

			@Override
			protected void onSuccess(JSONObject json) {
				if (json.optBoolean("d")) {
					setResult(TripLogListWindow.INTENT_RESULTCODE_SAVE_AOK);
					finish();
				} else {
					Toast.makeText(EditTripLogDetailWindow.this, R.string.unsuccessful, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onSuccess(JSONArray json) {
			}
		}.execute();
	}

	// /////////////////////////////////////////////////////////////////////
	// Menu proxy methods
	// /////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Names can be removed only once there are some.
		if (isNamed()) {
			menu.add(Menu.NONE, R.string.trip_editor_remove_names, Menu.NONE, R.string.trip_editor_remove_names).setIcon(R.drawable.ic_menu_delete);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.string.trip_editor_remove_names) {
			send(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
