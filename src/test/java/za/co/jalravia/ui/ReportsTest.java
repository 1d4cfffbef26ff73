/*
 * Robolectric tests of the reports flow from a single vehicle's details: the list of reports, the
 * request form opened by list position, and the JSON request the TrackerService stub records.
 * lastRequest reads the Parameters object of the newest recorded request, so each check sees what
 * the last accepted submit sent. The tests cover which reports are listed, default and remembered
 * emails, which date controls each report shows, input checks and the values sent.
 */
package za.co.jalravia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import za.co.jalravia.R;
import za.co.jalravia.domains.Report;
import za.co.jalravia.stub.TrackerService;
import za.co.jalravia.utils.AppSettings;

public class ReportsTest extends VehicleTestCase {

	private static ReportsListWindow reports(VehicleDetailsWindow details) {
		clickText(details, "Reports");
		return next(details, ReportsListWindow.class);
	}

	private static ReportWindow form(ReportsListWindow reports, int position) {
		tap((ListView) reports.findViewById(R.id.reports_list), position);
		return next(reports, ReportWindow.class);
	}

	private static AutoCompleteTextView email(ReportWindow form) {
		return (AutoCompleteTextView) form.findViewById(R.id.autocomplete_email);
	}

	private static JSONObject lastRequest() throws Exception {
		List<JSONObject> requests = TrackerService.reportRequests();
		// Fails with an index error when nothing was recorded, and getJSONObject throws when the
		// request has no Parameters key.
		return requests.get(requests.size() - 1).getJSONObject("Parameters");
	}

	@Test
	public void reportIsRequestedWithTheFormsValues() throws Exception {
		VehicleDetailsWindow details = soloDetails();
		// The default email is saved before the form opens, so the form can fill it in.
		new AppSettings(details).saveUserDefaultEmail("me@example.com");
		ReportsListWindow reports = reports(details);
		ListView list = (ListView) reports.findViewById(R.id.reports_list);
		// The GreyScale one is left out
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Detail Trip Log", ((Report) list.getItemAtPosition(0)).name);
		assertEquals("Expense Report", ((Report) list.getItemAtPosition(3)).name);

		ReportWindow form = form(reports, 0);
		assertEquals("SL 11 MN GP", text(form.getWindow().getDecorView(), R.id.report_request_vehicle_registration));
		assertEquals("me@example.com", email(form).getText().toString());
		assertEquals("me@example.com", email(form).getAdapter().getItem(0));
		// Only the start date is picked, three days back; the end stays at its default of today.
		click(form, R.id.startdate_button);
		pick(daysAgo(3));
		clickText(form, "Request report");
		assertEquals(form.getString(R.string.report_request_successful_template), alertMessage());

		JSONObject parameters = lastRequest();
		// The start is sent at the beginning of its day and the end at its last second. Picking
		// three days back on the 10th sends the 7th at 00:00:00 through the 10th at 23:59:59.
		assertEquals(DateFormat.format("yyyy-MM-dd'T'00:00:00", daysAgo(3)), parameters.getString("StartDate"));
		assertEquals(DateFormat.format("yyyy-MM-dd'T'23:59:59", daysAgo(0)), parameters.getString("EndDate"));
		assertEquals("8", parameters.getString("VehicleID"));
		assertEquals("Detail", parameters.getString("TripLogCheck"));
		assertEquals("120", parameters.getString("LocalTime"));
		// The LoginID is the token stored in the login_token preferences.
		assertEquals(form.getSharedPreferences("login_token", Context.MODE_PRIVATE).getString("token", null),
				parameters.getString("LoginID"));
	}

	@Test
	public void formShowsTheDatesItsReportTakesChecksAndFillsItsParameters() throws Exception {
		VehicleDetailsWindow details = soloDetails();
		ReportsListWindow reports = reports(details);
		ReportWindow form = form(reports, 2);
		// This report takes no dates, so the start button and the end label are hidden.
		assertEquals(View.GONE, form.findViewById(R.id.startdate_button).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.end_date_label).getVisibility());
		// An address with no dot after the @ is rejected before anything is sent.
		email(form).setText("boss@example");
		clickText(form, "Request report");
		assertEquals(form.getString(R.string.invalid_email), alertMessage());
		email(form).setText("boss@example.com");
		clickText(form, "Request report");
		JSONObject parameters = lastRequest();
		assertEquals("SL 11 MN GP", parameters.getString("VehicleRegistration"));
		assertEquals("ALL", parameters.getString("Status"));
		// The address is kept for this report
		assertEquals("boss@example.com", email(form(reports, 2)).getText().toString());

		form = form(reports, 1);
		assertEquals(View.VISIBLE, form.findViewById(R.id.enddate_button).getVisibility());
		click(form, R.id.startdate_button);
		// A start of tomorrow lies after the default end of today.
		pick(daysAgo(-1));
		clickText(form, "Request report");
		assertEquals(form.getString(R.string.error_end_before_start), alertMessage());
		email(form).setText("boss@example.com");
		click(form, R.id.startdate_button);
		pick(daysAgo(1));
		clickText(form, "Request report");
		assertEquals("Summary", lastRequest().getString("TripLogCheck"));
		// Two requests in all: the rejected submits sent nothing.
		assertEquals(2, TrackerService.reportRequests().size());

		// Parameters match by part of their names
		Report report = (Report) ((ListView) reports.findViewById(R.id.reports_list)).getItemAtPosition(3);
		assertTrue(report.containsParameterValue("Registration"));
		assertFalse(report.containsParameterValue("VehicleID"));
		// Every parameter whose name holds Date takes the value, not just the first; the third
		// keeps another value.
		report.setParameterValue("Date", "x");
		assertEquals("x", report.params[0].value);
		assertEquals("x", report.params[1].value);
		assertFalse("x".equals(report.params[2].value));
	}
}
