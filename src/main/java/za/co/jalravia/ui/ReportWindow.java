/*
 * Collects an email address and a date range for one report on one vehicle, then asks the web
 * service to send that report. The Report and Vehicle arrive as intent extras, and onCreate reads
 * both immediately, so both must be present. Date picker dialogs write the chosen dates straight
 * into the shared start and end calendars. onSubmitClick validates the input, widens the range to
 * whole days, and fills in only the parameters the report declares. It also remembers the email
 * for that report id before sending the request.
 */
package za.co.jalravia.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.jalravia.R;
import za.co.jalravia.domains.Report;
import za.co.jalravia.domains.ReportTypeParameter;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.utils.AppSettings;
import za.co.jalravia.utils.DateUtil;
import za.co.jalravia.utils.ValidationUtils;

public class ReportWindow extends BaseActivity {
	public static final String EXTRA_REPORT_SERIALIZABLE = "EXTRA_REPORT_SERIALIZABLE";
	public static final String EXTRA_VEHICLE_SERIALIZABLE = "EXTRA_VEHICLE_SERIALIZABLE";
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int STARTDATE_PICKER_DLG_ID = 0, ENDDATE_PICKER_DLG_ID = 1;

	private AutoCompleteTextView emailTextView;
	private Report report;
	private Vehicle vehicle;
	private String email;

	private Button mStartDateButton, mEndDateButton;
	/**
	 * Both calendars start at the current time. The ReportDateSetListener instances write picked
	 * dates directly into these objects.
	 */
	private Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
	private DateFormat userDateFormat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateNoWindowTitle(savedInstanceState);
		setContentView(R.layout.report_request_form_window);

		report = (Report) getIntent().getSerializableExtra(EXTRA_REPORT_SERIALIZABLE);
		vehicle = (Vehicle) getIntent().getSerializableExtra(EXTRA_VEHICLE_SERIALIZABLE);
		// The stored emails feed the autocomplete, and the last address used for this report id
		// prefills the field.
		appSettings = new AppSettings(this);
		String[] emails = appSettings.getEmails();
		email = appSettings.getLastReportEmailAddress(report.id);

		super.setTitle(report.name);
		emailTextView = (AutoCompleteTextView) findViewById(R.id.autocomplete_email);
		emailTextView.setText(email);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.autocomplete_textview, emails);
		emailTextView.setAdapter(adapter);

		// Button labels use the device's locale date format.
		userDateFormat = android.text.format.DateFormat.getDateFormat(this);

		mStartDateButton = (Button) findViewById(R.id.startdate_button);
		updateButtonText(mStartDateButton, start);
		mEndDateButton = (Button) findViewById(R.id.enddate_button);
		updateButtonText(mEndDateButton, end);

		TextView registrationNumberTextView = (TextView) findViewById(R.id.report_request_vehicle_registration);
		registrationNumberTextView.setText(vehicle.registrationNumber);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The date controls are shown only when the report declares the matching parameter. Hidden
		// dates keep their default values but still take part in the end-before-start check.
		if(report.containsParameterValue(ReportTypeParameter.NAME_START_DATE)) {
			findViewById(R.id.start_date_label).setVisibility(View.VISIBLE);
			mStartDateButton.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.start_date_label).setVisibility(View.GONE);
			mStartDateButton.setVisibility(View.GONE);
		}

		if(report.containsParameterValue(ReportTypeParameter.NAME_END_DATE)) {
			findViewById(R.id.end_date_label).setVisibility(View.VISIBLE);
			mEndDateButton.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.end_date_label).setVisibility(View.GONE);
			mEndDateButton.setVisibility(View.GONE);
		}

	}

	public void onStartDateClick(View view){
		showDialog(STARTDATE_PICKER_DLG_ID);
	}

	public void onEndDateClick(View view){
		showDialog(ENDDATE_PICKER_DLG_ID);
	}

	public void onSubmitClick(View v) {
		// Compares full timestamps, time of day included, because the whole-day normalisation
		// happens afterwards.
		if (end.before(start)) {
			displayError(R.string.error_end_before_start);
			return;
		}
		String _email = emailTextView.getText().toString();
		if (TextUtils.isEmpty(_email) || !ValidationUtils.validEmailAddress(_email)) {
			displayError(R.string.invalid_email);
			return;
		} else {
			email = _email;
		}

		// Widens the range to whole days. Example: picking the 3rd to the 5th gives the 3rd at
		// 00:00:00 through the 5th at 23:59:59. Milliseconds are left unchanged.
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		
		// Only parameters the report already declares are filled, and dates are formatted with
		// DateUtil.formatLocal.
		if(report.containsParameterValue(ReportTypeParameter.NAME_START_DATE)) report.setParameterValue(ReportTypeParameter.NAME_START_DATE, DateUtil.formatLocal(start.getTime()));
		if(report.containsParameterValue(ReportTypeParameter.NAME_END_DATE)) report.setParameterValue(ReportTypeParameter.NAME_END_DATE,DateUtil.formatLocal(end.getTime()));
		if(report.containsParameterValue(ReportTypeParameter.NAME_VEHICLE_REGISTRATION)) report.setParameterValue(ReportTypeParameter.NAME_VEHICLE_REGISTRATION, vehicle.registrationNumber);
		if(report.containsParameterValue(ReportTypeParameter.NAME_VEHICLE_ID)) report.setParameterValue(ReportTypeParameter.NAME_VEHICLE_ID,Long.toString(vehicle.id));
		if(report.containsParameterValue(ReportTypeParameter.NAME_LOCAL_TIME)) report.setParameterValue(ReportTypeParameter.NAME_LOCAL_TIME, "120");
		if(report.containsParameterValue(ReportTypeParameter.NAME_LOGIN_ID)) report.setParameterValue(ReportTypeParameter.NAME_LOGIN_ID,super.getLoginAuthToken());
		if(report.containsParameterValue(ReportTypeParameter.NAME_DETAIL)){
		}
		// Taken from the report name's prefix: a name starting "Detail" gives "Detail", one
		// starting "Summary" gives "Summary", and any other name gives an empty string.
		if(report.containsParameterValue(ReportTypeParameter.NAME_TRIP_CHECK)) report.setParameterValue(ReportTypeParameter.NAME_TRIP_CHECK,
				report.name.startsWith("Detail") ? "Detail" :
				  (report.name.startsWith("Summary") ? "Summary" : ""));
		if(report.containsParameterValue(ReportTypeParameter.NAME_STATUS)) report.setParameterValue(ReportTypeParameter.NAME_STATUS, "ALL");

		// Saved before the request is sent, so the address is remembered even if the request
		// fails.
		appSettings.saveLastReportEmailAddress(report.id, email);

		new UiWebServiceTask(R.string.report_request_progress_bar) {
			@Override
			protected WebServiceResponse call(MobiService mobiService) {
				return mobiService.requestReport(getLoginAuthToken(), report.id, report.params, email);
			}

			@Override
			protected void onSuccess(JSONObject json) {
				// Counts as a success only when the response object has "d" set to true. A missing
				// key, a false value or a parsing exception all lead to the unsuccessful toast.
				boolean hasFailed = true;
				try {
					if (json.has("d")  && json.getBoolean("d")) {
						hasFailed = false;
						displayError(getString(R.string.report_request_successful_template));
					}
				} catch (Exception e) {}
				if (hasFailed)
					Toast.makeText(ReportWindow.this, R.string.unsuccessful, Toast.LENGTH_LONG).show();
			}

			@Override
			protected void onSuccess(JSONArray json) {
			}

			@Override
			protected void onError(Exception e) {
				Log.e("Tracker", "Error Requesting Report", e);
				// Logs the error, then leaves the user-facing handling to the superclass.
				super.onError(e);
			}
		}.execute() ;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		DatePickerDialog _dialog;
		switch(id) {
		case STARTDATE_PICKER_DLG_ID:
			_dialog = new DatePickerDialog(this, new ReportDateSetListener(start, mStartDateButton),
					start.get(Calendar.YEAR),
					start.get(Calendar.MONTH),
					start.get(Calendar.DAY_OF_MONTH));
			break;
		case ENDDATE_PICKER_DLG_ID:
			_dialog = new DatePickerDialog(this, new ReportDateSetListener(end, mEndDateButton),
					end.get(Calendar.YEAR),
					end.get(Calendar.MONTH),
					end.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			throw new IllegalArgumentException("Unknown dialog ID: "+id);
		}
		return _dialog;
	}

	private void updateButtonText(Button button, Calendar calendar) {
		button.setText(userDateFormat.format(calendar.getTime()));
	}

	/**
	 * Ties one calendar to its button, so a picked date updates both the value that onSubmitClick
	 * reads and the visible label.
	 */
	private class ReportDateSetListener implements DatePickerDialog.OnDateSetListener {
		private final Calendar calendar;
		private final Button button;
		public ReportDateSetListener(Calendar calendar, Button button) {
			this.calendar = calendar;
			this.button = button;
		}

		@Override
		public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
				int dayOfMonth) {
			// set(year, month, day) keeps the existing time of day, and the zero-based month from
			// the picker matches what Calendar expects.
			calendar.set(year, monthOfYear, dayOfMonth);
			updateButtonText(button, calendar);
		}
	}
}
