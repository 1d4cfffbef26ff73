/*
 * Shows the signed-in user's vehicles as a selectable, searchable list, and opens a map of the
 * selected vehicles or the details of one vehicle. The list comes either from an intent extra or
 * from a web service call. That call's result is broadcast back to a receiver that exists only
 * between onResume and onPause, and the receiver binds it through updateViewList. Every bind
 * builds a new VehicleAdapter, seeded with any selection captured in onRestart. The adapter
 * reports selection changes through the Listener callback, which drives the map button and the
 * select-all/reset button. The search bar and the selection action bar take turns on screen, and
 * Back either closes the search or asks to log out.
 */
package za.co.jalravia.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.jalravia.R;
import za.co.jalravia.domains.ArrayOfVehicles;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.maps.MapWindow;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.ui.adapters.VehicleAdapter;
import za.co.jalravia.utils.JSONUtil;
import za.co.jalravia.utils.SimpleTextWatcher;

public class MainWindow extends BaseActivity implements VehicleAdapter.Listener {
	/**
	 * The action and extra key of the broadcast that carries a fetched vehicle list from
	 * refreshVehicleList to the receiver registered in onResume.
	 */
	private static final String BCAST_ACTION_VEHICLES_LOADED = "BCAST_ACTION_VEHICLES_LOADED";
	private static final String BCAST_INTENT_XTRA_VEHICLES_LIST = "BCAST_INTENT_XTRA_VEHICLES_LIST";
	/**
	 * ACTIVITY_RESULT_VEHICLE_EDITED is both the request code sent to the details window and the
	 * result code that onActivityResult expects back.
	 */
	public static final int 
		MENU_GROUP_MAIN_ACTIVITY = 1,
		ACTIVITY_RESULT_VEHICLE_EDITED = 3;

	public static final String INTENT_EXTRA_ARRAY_OF_VEHICLES = "INTENT_EXTRA_ARRAY_OF_VEHICLES";

	private Button viewMapButton;
	private ListView vehiclesListView;
	private ViewGroup searchBar;
	private View actionBar;
	private EditText searchBarEditText;

	/**
	 * The list last bound to the view. Null means nothing is loaded yet, so onResume fetches
	 * instead of rebinding.
	 */
	private List<Vehicle> vehicles;
	/**
	 * Decides what the select-all button does next: true selects every row, false clears the
	 * selection. Only onSelectedVehiclesCountChanged flips it.
	 */
	protected boolean selectAll = true;
	/**
	 * A selection captured in onRestart and handed to every later adapter, so checked rows survive
	 * a rebind or a refresh.
	 */
	protected List<Vehicle> selectedVehicles = null;

	private BroadcastReceiver breceiver;

	private String windowTitle;

	private String searchResultsWindowTitle;

	/**
	 * Fetches the list with the login token. A JSON array result is marshalled into
	 * ArrayOfVehicles and broadcast, not bound directly, so it reaches the view only if the
	 * receiver is registered when it arrives.
	 */
	protected void refreshVehicleList() {
		new UiWebServiceTask(R.string.vehiclelist_progressbar) {
			@Override
			protected WebServiceResponse call(MobiService mobiService) {
				return mobiService.getListOfVehicles(getLoginAuthToken());
			}

			@Override
			protected void onSuccess(JSONObject json) {
			}

			@Override
			protected void onSuccess(JSONArray json) {
				ArrayOfVehicles av = new ArrayOfVehicles();
				JSONUtil.marshal(json, av);
				Intent broadcastIntent = new Intent(BCAST_ACTION_VEHICLES_LOADED);
				broadcastIntent.putExtra(BCAST_INTENT_XTRA_VEHICLES_LIST, av);
				LocalBroadcastManager.getInstance(MainWindow.this).sendBroadcast(broadcastIntent);
			}
		}.execute();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Log.d("Tracker", "Create");

		windowTitle = getString(R.string.window_title_main);
		setWindowTitle(windowTitle);
		searchResultsWindowTitle = getString(R.string.window_title_main_with_search_results);

		searchBar = (ViewGroup) findViewById(R.id.searchbar_layout);
		actionBar = findViewById(R.id.selection_action_layout);

		vehiclesListView = (ListView) findViewById(R.id.VehiclesListView);
		vehiclesListView.setEmptyView(findViewById(R.id.main_info_text));

		searchBarEditText = (EditText) findViewById(R.id.searchbar_edit);
		searchBarEditText.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				filterViewList(s.toString());
			}
		});

		// A caller may supply the vehicles up front. Arrays.asList wraps the array in a fixed-size
		// list.
		ArrayOfVehicles array = (ArrayOfVehicles) getIntent().getSerializableExtra(INTENT_EXTRA_ARRAY_OF_VEHICLES);
		if (array != null)
			this.vehicles = Arrays.asList(array.vehicles);
		else
			this.vehicles = null;

		viewMapButton = (Button) findViewById(R.id.main_view_map_button);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("Tracker", "Main::onResume");
		vehiclesListView = (ListView) findViewById(R.id.VehiclesListView);
		vehiclesListView.setEmptyView(findViewById(R.id.main_info_text));

		// Registered on every resume and unregistered in onPause, so at most one receiver is
		// active at a time.
		LocalBroadcastManager.getInstance(this).registerReceiver(breceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ArrayOfVehicles av = (ArrayOfVehicles) intent.getSerializableExtra(BCAST_INTENT_XTRA_VEHICLES_LIST);
				updateViewList(Arrays.asList(av.vehicles));
			}
		}, new IntentFilter(BCAST_ACTION_VEHICLES_LOADED));

		// Only an absent list triggers a network fetch. Otherwise the stored list is rebound,
		// which also reapplies selectedVehicles.
		if (vehicles == null)
			refreshVehicleList();
		else
			updateViewList(vehicles);
	}

	@Override
	protected void onPause() {
		if (breceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(breceiver);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Log.d("Tracker", "Main::Restart");
		// onRestart runs before onResume when the user returns from the map or details window, so
		// the selection saved here is reapplied by the rebind in onResume.
		VehicleAdapter adapter = getVehiclesAdapter();
		if (adapter != null)
			selectedVehicles = getVehiclesAdapter().getSelectedVehicles();
		super.onRestart();
	}

	/**
	 * Only asks the adapter to change the selection. The button label and the selectAll flag are
	 * updated in onSelectedVehiclesCountChanged.
	 */
	public void onSelectAllClick(View v) {
		VehicleAdapter adapter = getVehiclesAdapter();
		if (adapter != null) {
			if (selectAll) {
				adapter.selectAll();
			} else {
				adapter.deselectAll();
			}
		}
	}

	/**
	 * Passes the current selection to the map window. The cast on the next lines needs the
	 * adapter's collection to be Serializable at runtime, or it throws ClassCastException.
	 */
	public void onViewMapClick(View v) {
		VehicleAdapter adapter = getVehiclesAdapter();
		Collection<Vehicle> selectedVehicles = adapter.getSelectedVehicles();
		Intent intent = prepareIntent(getMapWindowClass());

		// NO_HISTORY keeps the map activity off the back stack once it is left. CLEAR_TOP and
		// NEW_TASK govern how an existing instance and its task are reused.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(MapWindow.INTENT_XTRAS_VEHICLES_LIST, (Serializable) selectedVehicles);

		startActivity(intent);
	}

	/**
	 * A subclass can override this to open its own MapWindow subclass.
	 */
	protected Class<? extends MapWindow> getMapWindowClass() {
		return MapWindow.class;
	}

	public void onSearchClearClick(View v) {
		this.searchBarEditText.getText().clear();
	}

	@Override
	public void onSelectedVehiclesCountChanged(int count, boolean allSelected) {
		viewMapButton.setEnabled(count > 0);
		Button selectAllButton = (Button) findViewById(R.id.main_select_all_button);
		if (count == 0) {
			selectAllButton.setText(R.string.main_select_all_button_label);
			selectAll = true;
		} else {
			if (allSelected) {
				selectAll = false;
				selectAllButton.setText(R.string.main_reset_button_label);
			}
		}
	}

	@Override
	public void onVehicleClick(Vehicle vehicle) {
		Intent intent = prepareIntent(VehicleDetailsWindow.class).
				putExtra(VehicleDetailsWindow.EXTRA_VEHICLE_OBJ, vehicle);

		startActivityForResult(intent, ACTIVITY_RESULT_VEHICLE_EDITED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes only when the details window ends with ACTIVITY_RESULT_VEHICLE_EDITED. Any
		// other result is passed to the superclass.
		if (requestCode == ACTIVITY_RESULT_VEHICLE_EDITED && resultCode == ACTIVITY_RESULT_VEHICLE_EDITED) {
			refreshVehicleList();
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	public void onSearchClick(View v) {
		VehicleAdapter adapter = getVehiclesAdapter();
		// The search bar opens only when there are rows to filter.
		if (adapter != null && !adapter.isEmpty()) {
			onSearchRequested();
		}
	}

	/**
	 * Stores the list and binds a new adapter, carrying selectedVehicles when present. For a null
	 * list the info text is shown and the current adapter is left in place.
	 */
	private void updateViewList(List<Vehicle> vehicles) {
		Log.d("Tracker", "MainWindow::updateViewList() {vehicles="+
				(vehicles == null ? "null" : vehicles.size()) + 
				",selected="+ (selectedVehicles == null ? "null" : selectedVehicles.size()) + '}');
		this.vehicles = vehicles;
		if (vehicles == null) {
			vehicles = Collections.emptyList();
			findViewById(R.id.main_info_text).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.main_info_text).setVisibility(View.GONE);
			if (selectedVehicles == null)
				vehiclesListView.setAdapter(new VehicleAdapter(this, vehicles, this));
			else
				vehiclesListView.setAdapter(new VehicleAdapter(this, vehicles, this, selectedVehicles));
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Toggles the in-layout search bar instead of opening the system search UI. Returning
		// false reports that no system search was started.
		setSearchBarVisibility(searchBar.getVisibility() == View.GONE);
		return false;
	}

	/**
	 * Example: typing "abc" filters the rows and sets the title to the search-results template
	 * with "abc" inserted. Text that is blank after trimming restores the normal title, although
	 * the untrimmed text is still passed to the filter.
	 */
	private void filterViewList(String searchString) {
		VehicleAdapter adapter = getVehiclesAdapter();
		if (adapter != null) {
			adapter.filterData(searchString);
			if (searchString.trim().length() > 0)
				setWindowTitle(TextUtils.expandTemplate(searchResultsWindowTitle, searchString));
			else 
				setWindowTitle(windowTitle);
		}	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		// The logout item uses its string resource as its item id, under MENU_GROUP_MAIN_ACTIVITY,
		// so onOptionsItemSelected can match on both.
		menu.add(MENU_GROUP_MAIN_ACTIVITY, R.string.menu_logout_label, Menu.NONE, R.string.menu_logout_label).setIcon(R.drawable.ic_lock_power_off);
		menu.add(Menu.NONE, R.string.menu_vehicles_refresh, Menu.NONE, R.string.menu_vehicles_refresh).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass sees every item first. Its result is ignored, and this method always
		// returns true.
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.string.menu_logout_label && item.getGroupId() == MENU_GROUP_MAIN_ACTIVITY) {
			super.doLogout();
		} else if (item.getItemId() == R.string.menu_vehicles_refresh && item.getGroupId() == Menu.NONE) {
			refreshVehicleList();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open search bar first. Otherwise it asks to confirm logout instead of
		// leaving the activity.
		if (searchBar.getVisibility() == View.VISIBLE)
			setSearchBarVisibility(false);
		else
			confirmLogout();
	}

	protected void confirmLogout() {
		// The positive button logs out. The negative button, or cancelling, only dismisses the
		// dialog.
		AlertDialog logoutConfirm = new AlertDialog.Builder(this)
		.setMessage(R.string.log_out_confirmation)
		.setPositiveButton(R.string.menu_logout_label, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doLogout();
			} 
		}).setCancelable(true)
		.setNegativeButton(R.string.vehicle_details_dialog_cancel, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(
					DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create();

		logoutConfirm.show();
	}

	private void setSearchBarVisibility(boolean show) {
		// The action bar and the search bar are never visible at the same time.
		actionBar.setVisibility(show ? View.GONE : View.VISIBLE);
		searchBar.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			searchBarEditText.requestFocus();
		} else {
			// Clearing the text fires the text watcher, which resets the adapter's filter. The
			// title is also reset here directly, because the watcher changes the title only when
			// an adapter exists.
			searchBarEditText.getText().clear();
			setWindowTitle(windowTitle);
		}
	}

	protected VehicleAdapter getVehiclesAdapter() {
		// Returns null before the first non-null list is bound. The cast needs the adapter to be a
		// VehicleAdapter.
		return (VehicleAdapter) vehiclesListView.getAdapter();
	}
}
