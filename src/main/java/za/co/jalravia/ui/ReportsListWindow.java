/*
 * Lists the reports available for one vehicle and opens ReportWindow for the report the user
 * picks. The list is restored from saved state when possible. Otherwise it is fetched by a web
 * task and delivered by broadcast to a receiver that exists only between onResume and onPause. The
 * receiver drops reports whose names end in "GreyScale" and then binds the rest.
 */
package za.co.jalravia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.jalravia.R;
import za.co.jalravia.domains.ArrayOfReports;
import za.co.jalravia.domains.Report;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.ui.adapters.ObjectArrayAdapter;
import za.co.jalravia.utils.JSONUtil;

public class ReportsListWindow extends BaseActivity {
	public static final String EXTRA_VEHICLE_SERIALIZABLE = "EXTRA_VEHICLE_SERIALIZABLE";
	public static final String SAVED_BUNDLE_REPORTS_SERIALIZABLE = "SAVED_BUNDLE_REPORTS_SERIALIZABLE";
	private static final String BCAST_ACTION_LISTLOADED = "BCAST_ACTION_LISTLOADED";
	private static final String BCAST_INTENT_XTRA_LISTOFREPORTS = "BCAST_INTENT_XTRA_LISTOFREPORTS";
	private Vehicle vehicle;
	/**
	 * Starts empty so that the first onResume fetches. A restored or received list replaces this
	 * object.
	 */
	private List<Report> reports = new ArrayList<Report>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reports_list_window);
		setWindowTitle(getString(R.string.window_title_reports));
		// Restoring the list avoids a refetch after the activity is recreated. A null restored
		// value still leads to a fetch, because onResume checks for null.
		if(savedInstanceState != null)
			reports = (List<Report>) savedInstanceState.getSerializable(SAVED_BUNDLE_REPORTS_SERIALIZABLE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(outState == null) outState = new Bundle(1);
		// The cast needs the list to be Serializable. Every list assigned in this class is an
		// ArrayList, except one restored from saved state.
		outState.putSerializable(SAVED_BUNDLE_REPORTS_SERIALIZABLE, (Serializable) reports);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The vehicle is read again on every resume. The fetch needs its id, and bind passes it on
		// to ReportWindow.
		vehicle = (Vehicle) getIntent().getSerializableExtra(EXTRA_VEHICLE_SERIALIZABLE);
		LocalBroadcastManager.getInstance(this).registerReceiver(brec = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ArrayOfReports array_reports = (ArrayOfReports) intent.getSerializableExtra(BCAST_INTENT_XTRA_LISTOFREPORTS);
				reports = new ArrayList<Report>();
				// Skip GreyScale reports
				for (Report report : array_reports.reports) {
					if(!report.name.endsWith("GreyScale"))
						reports.add(report);
				}
				bind();
			}
		}, new IntentFilter(BCAST_ACTION_LISTLOADED));
		// Fetches only when there are no reports. If filtering leaves nothing, every resume
		// fetches again.
		if (reports == null || reports.isEmpty()){
			new UiWebServiceTask(R.string.report_list_progress_bar) {

				@Override
				protected WebServiceResponse call(MobiService mobiService) {
					return mobiService.getListOfReports(getLoginAuthToken(), vehicle.id);
				}

				@Override
				protected void onSuccess(JSONObject json) {
				}

				@Override
				protected void onSuccess(JSONArray json) {
					// The JSON array is marshalled and broadcast, not bound directly, so it is
					// shown only while the receiver is registered.
					ArrayOfReports array_reports = new ArrayOfReports();
					JSONUtil.marshal(json, array_reports);
					Intent intent = new Intent(BCAST_ACTION_LISTLOADED);
					intent.putExtra(BCAST_INTENT_XTRA_LISTOFREPORTS, array_reports);
					LocalBroadcastManager.getInstance(ReportsListWindow.this).sendBroadcast(intent);

				}
			}.execute();
		} else {
			bind();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if(brec != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(brec);
	}

	private BroadcastReceiver brec;

	/**
	 * Binds a new adapter over the current reports. A click sends the vehicle and the report at
	 * that position. This works because the activity's key string equals the one ReportWindow
	 * reads.
	 */
	private void bind() {
		ListView itemsHolder = (ListView) findViewById(R.id.reports_list);
		itemsHolder.setAdapter(new ObjectArrayAdapter<Report, TextView>(this, android.R.layout.simple_list_item_1, reports, REPORT_NAME_MAPPER));
		itemsHolder.setEmptyView(findViewById(R.id.reports_list_empty));
		itemsHolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				Intent intent = prepareIntent(ReportWindow.class).
						putExtra(EXTRA_VEHICLE_SERIALIZABLE, vehicle).
						putExtra(ReportWindow.EXTRA_REPORT_SERIALIZABLE, reports.get(position));
				startActivity(intent);
			}
		});

	}

	/**
	 * Each row shows the report's name.
	 */
	private static final ObjectArrayAdapter.ObjectMapper<Report, TextView> REPORT_NAME_MAPPER = new ObjectArrayAdapter.ObjectMapper<Report, TextView>() {
		@Override
		public void map(TextView view, Report reportType) {
			view.setText(reportType.name);
		}
	};
}
