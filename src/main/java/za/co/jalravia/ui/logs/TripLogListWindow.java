/*
 * Shows one vehicle's trips between two dates, fetched from the web service whenever the held list
 * is null or empty, and restored from the saved-instance bundle after rotation. initAdapter sorts
 * the trips in reverse natural order and binds each row, hiding the row background for private
 * trips. Tapping a row, or choosing Edit, opens EditTripLogDetailWindow with the trip and vehicle
 * as extras. A result of 0 from it clears the list, so the next onResume fetches again. The
 * context menu also switches a trip between private and business through the web service and
 * redraws the rows in place.
 */
package za.co.jalravia.ui.logs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.jalravia.R;
import za.co.jalravia.domains.ArrayOfTripLogs;
import za.co.jalravia.domains.TripLog;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.ui.BaseActivity;
import za.co.jalravia.ui.adapters.ObjectArrayAdapter;
import za.co.jalravia.ui.adapters.ObjectArrayAdapter.ObjectMapper;
import za.co.jalravia.utils.DateUtil;
import za.co.jalravia.utils.JSONUtil;
import za.co.jalravia.utils.Views;

public class TripLogListWindow extends BaseActivity {

	/**
	 * Starts as an empty list so onCreate can addAll into it. Later it is replaced by the
	 * fixed-size fetch result or set to null by onActivityResult.
	 */
	private List<TripLog> trips = new ArrayList<TripLog>();
	private ObjectArrayAdapter<TripLog, ViewGroup> adapter;
	private ObjectMapper<TripLog, ViewGroup> mapper;

	private ListView tripsListView;

	public static final String EXTRA_VEHICLE_OBJ = "EXTRA_VEHICLE_OBJ";

	public static final String EXTRA_START_DATE = "EXTRA_START_DATE";
	public static final String EXTRA_END_DATE = "EXTRA_END_DATE";

	public static final int INTENT_REQUESTCODE_AOK = 1;
	/**
	 * Result code 0 from any activity started with request code 1 counts as a save and forces a
	 * refetch.
	 */
	public static final int INTENT_RESULTCODE_SAVE_AOK = 0;

	public static final Uri URI = Uri.parse("content://za.co.jalravia/triplogs");

	public static final String BUNDLE_TRIPS_OBJECT = "BUNDLE_VEHICLES_OBJECT";
	private Vehicle vehicle;
	private Date start;
	private Date end;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreateNoWindowTitle(savedInstanceState);

		setContentView(R.layout.log_list_window);

		// pull obj from extras
		Intent intent = getIntent();
		vehicle = (Vehicle) intent.getSerializableExtra(EXTRA_VEHICLE_OBJ);
		start = (Date) intent.getSerializableExtra(EXTRA_START_DATE);
		end = (Date) intent.getSerializableExtra(EXTRA_END_DATE);

		// initialise
		tripsListView = (ListView)findViewById(R.id.log_list_listview);

		// A list still loading when saved is null, and the fetch in onResume then runs again.
		if ( savedInstanceState != null && savedInstanceState.getSerializable(BUNDLE_TRIPS_OBJECT) != null ){//if you rotate the screen
			this.trips.clear();
			this.trips.addAll((List<TripLog>) savedInstanceState.getSerializable(BUNDLE_TRIPS_OBJECT));
		}

		// The vehicle extra must be present, since it is dereferenced here and again for every
		// fetch.
		Views.bind(this, R.id.trip_log_vehicle_registration, vehicle.registrationNumber);

		tripsListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try{
					
					//when clicked
					final Intent intent = prepareIntent(EditTripLogDetailWindow.class)
					.putExtra(EditTripLogDetailWindow.EXTRA_TRIP_LOG_OBJECT, trips.get(position))
					.putExtra(EditTripLogDetailWindow.EXTRA_VEHICLE_OBJECT, vehicle);
					startActivityForResult(intent, INTENT_REQUESTCODE_AOK);

				}catch(Exception e){
					Log.d("Tracker", "TripLogListWindow::onItemClick()", e);
				}

			}
		});
		
		// This window shares its layout with the expense list, so the add-expense button is
		// hidden.
		findViewById(R.id.log_list_add_expense_button).setVisibility(View.GONE);//hide add expense button
		tripsListView.setEmptyView(findViewById(android.R.id.empty));
		registerForContextMenu(tripsListView);

		TextView title = (TextView)findViewById(R.id.trip_log_request_title);
		title.setText(R.string.trip_log_request_title);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save UI state changes to the savedInstanceState.
		outState.putSerializable(BUNDLE_TRIPS_OBJECT, (Serializable) trips);
		super.onSaveInstanceState(outState);
	}

	@Override protected void onResume() {        
		super.onResume();
		findViewById(R.id.empty).setVisibility(View.GONE);
		// An empty list also triggers the fetch, so a vehicle with no trips in range is fetched
		// again on every resume.
		if (trips == null || trips.isEmpty()) {
			new UiWebServiceTask(R.string.get_logs_progress) {
				@Override protected WebServiceResponse call(MobiService mobiService) {
					return mobiService.getTrips(vehicle.id, start, end, getLoginAuthToken());
				}

				@Override protected void onSuccess(JSONObject json) {
					// Do nothing
				}

				@Override
                protected void onSuccess(JSONArray json) {
                    // marshal json
                    final ArrayOfTripLogs array = new ArrayOfTripLogs();
                    JSONUtil.marshal(json, array);
                    
                    // A fixed-size view over the array; initAdapter's in-place sort still works
                    // because it only sets elements.
                    trips = Arrays.asList(array.tripLogs);
                    if (trips.isEmpty()) {
                        findViewById(R.id.empty).setVisibility(View.VISIBLE);
                        findViewById(R.id.log_list_listview).setVisibility(View.GONE);
                    } else {
                        initAdapter();
                    }
				}
			}.execute();
		} else {
			initAdapter();
		}
	}
	
	 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

		 AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		 final TripLog trip = (TripLog) tripsListView.getItemAtPosition(info.position);
		 // String resource ids double as menu item ids, and onContextItemSelected matches them.
		 // The second item offers the opposite classification: a private trip gets "business" and
		 // a business trip gets "private".
		 menu.add(Menu.NONE, R.string.edit, 1, R.string.edit);
		 if(trip.isPrivateTrip)
				menu.add(Menu.NONE,  R.string.trip_log_context_menu_business, 2, R.string.trip_log_context_menu_business);
		 else
				menu.add(Menu.NONE, R.string.trip_log_context_menu_private, 2, R.string.trip_log_context_menu_private);
	 }
	 
	 
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
		
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		final TripLog trip = (TripLog) tripsListView.getItemAtPosition(info.position);
		 if (item.getItemId() == R.string.edit){
			 startActivityForResult(
					 new Intent(this, EditTripLogDetailWindow.class)
						.putExtra(EditTripLogDetailWindow.EXTRA_VEHICLE_OBJECT,this.vehicle)
						.putExtra(EditTripLogDetailWindow.EXTRA_TRIP_LOG_OBJECT,trip)
					, INTENT_REQUESTCODE_AOK);
			 return true;
		 }else if(item.getItemId() == R.string.trip_log_context_menu_private || item.getItemId() == R.string.trip_log_context_menu_business){
			 new UiWebServiceTask(R.string.trip_log_detail_edit_progress) {

					@Override
					protected WebServiceResponse call(MobiService mobiService) {
						return mobiService.updateTripClassification(getLoginAuthToken(), trip.logBookTripId, vehicle.id, !trip.isPrivateTrip, trip.note);
					}

					@Override
					protected void onSuccess(JSONObject json) {
						// The local flag flips only after the server call succeeds. The trip is
						// the same object the adapter holds, so notifyDataSetChanged lets the
						// mapper show or hide its background.
						trip.isPrivateTrip = !trip.isPrivateTrip;
						((ObjectArrayAdapter<TripLog, ViewGroup>)tripsListView.getAdapter()).notifyDataSetChanged();
					}

					@Override
					protected void onSuccess(JSONArray json) {

					}
				}.execute();

			 return true;
		 }
		 // Every item returns true here, unlike the expense window, which defers to the
		 // superclass.
		 return true;

	 }

	private void initAdapter() {

		mapper = new ObjectMapper<TripLog, ViewGroup>() {
			@Override
			public void map(ViewGroup view, TripLog tripLog) {
				// bind all
				Views.bind(view, R.id.trip_log_list_item_date, DateUtil.formatAsGMT(tripLog.startDate));
				// Place names fall back to the recorded original points when the edited names are
				// blank; see getViewItemStartPointName.
				Views.bind(view, R.id.trip_log_list_item_from, getViewItemStartPointName(tripLog));
				Views.bind(view, R.id.trip_log_list_item_to, getViewItemEndPointName(tripLog));
				Views.bind(view, R.id.trip_log_list_item_distance, 
						Views.template(TripLogListWindow.this, R.string.distance_template, Integer.toString(tripLog.distance)));
				
				// background is hidden for private trips
				view.findViewById(R.id.trip_log_list_item_background).setVisibility(tripLog.isPrivateTrip ? View.GONE : View.VISIBLE);
			}
		};		

		// Sorts in place by TripLog's own ordering, reversed.
		Collections.sort(trips, Collections.reverseOrder());

		adapter = new ObjectArrayAdapter<TripLog, ViewGroup>(
				this, 
				R.layout.trip_log_list_item,
				trips, 
				mapper);
		tripsListView.setAdapter(adapter);
	}


	private String getViewItemStartPointName(TripLog tripLog) {
		// Null and empty both fall back. For example, a startLocation of "" with an originalStart
		// of "Depot" shows "Depot".
		return (tripLog.startLocation == null || tripLog.startLocation.length() == 0)? 
				tripLog.originalStart : tripLog.startLocation;
	}

	private String getViewItemEndPointName(TripLog tripLog) {
		return (tripLog.endLocation == null || tripLog.endLocation.length() == 0)? 
				tripLog.originalEnd : tripLog.endLocation;
	}

	public void onAddExpense(View v) {
		try {
			// This opens the expense editor under request code 1 as well, so a result of 0 from it
			// also clears the trips.
			final Intent intent = prepareIntent(EditExpenseWindow.class)
					.putExtra(EXTRA_VEHICLE_OBJ, vehicle);			        
			startActivityForResult(intent, INTENT_REQUESTCODE_AOK);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 0 is the value Activity.RESULT_CANCELED has, so leaving the editor with Back also
		// clears the list and the next onResume fetches again.
		if (requestCode == INTENT_REQUESTCODE_AOK && resultCode == INTENT_RESULTCODE_SAVE_AOK){
			// onActivityResult runs before onResume, so the null check there fetches the list
			// again. Saving state while trips is null stores null, which onCreate skips.
			trips = null;			

		}else{
			// Any other request or result code goes to the superclass untouched.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
