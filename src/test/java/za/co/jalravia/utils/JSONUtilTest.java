/*
 * Checks how JSONUtil maps the service's JSON to domain objects and back, and how AppSettings
 * stores expense types. marshal fills a holder's array from a JSON array by key name, fills nested
 * arrays, skips values of the wrong type, and reads dates as GMT. unmarshal writes an object back
 * to JSON. The tests run under Robolectric because AppSettings needs an application context.
 */
package za.co.jalravia.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.jalravia.domains.ArrayOfExpenseTypes;
import za.co.jalravia.domains.ArrayOfReports;
import za.co.jalravia.domains.ArrayOfVehicles;
import za.co.jalravia.domains.ExpenseType;
import za.co.jalravia.domains.Report;

/** How the service's replies become the domain objects that the screens show. */
@RunWith(RobolectricTestRunner.class)
public class JSONUtilTest {

	@Test
	public void repliesFillTheFieldsOfTheirNamesNestedArraysAndGmtDates() throws Exception {
		ArrayOfReports reports = new ArrayOfReports();
		// Each report nests its own parameter list. The second parameter carries a value and the
		// first does not.
		JSONUtil.marshal(new JSONArray("[{\"ReportID\":4,\"ReportName\":\"Expense Report\",\"ReportParameterList\":["
				+ "{\"ReportParameterID\":402,\"ParameterName\":\"StartDate\",\"ParameterType\":\"DateTime\"},"
				+ "{\"ReportParameterID\":403,\"ParameterName\":\"LoginID\",\"ParameterValue\":\"x\"}]}]"), reports);
		Report report = reports.reports[0];
		assertEquals(4, report.id);
		assertEquals("Expense Report", report.name);
		assertEquals(403, report.params[1].id);
		assertEquals("x", report.params[1].value);
		// A field the reply leaves out keeps its default
		assertEquals("0", report.params[0].value);

		ArrayOfVehicles vehicles = new ArrayOfVehicles();
		// Speed arrives as a string, but the field is numeric.
		JSONUtil.marshal(new JSONArray("[{\"CustomerVehicleID\":7,\"Speed\":\"fast\",\"VehicleAlias\":\"Spare\","
				+ "\"RTCDateTime\":\"2014-03-05T08:30:00\",\"StandbyBatteryVoltage\":12.45}]"), vehicles);
		// A field of the wrong type is skipped, the others are read
		assertEquals(0, vehicles.vehicles[0].speed);
		assertEquals("Spare", vehicles.vehicles[0].alias);
		assertEquals(12.45, vehicles.vehicles[0].standbyBatteryVoltage, 0);
		// The reply's date has no zone, so it is read as that wall-clock time in GMT.
		assertEquals(new Date(1394008200000L), vehicles.vehicles[0].rtcDateTime);

		// Written back on a device outside GMT, the date reads as it came
		TimeZone zone = TimeZone.getDefault();
		// A zone outside GMT is set so that any conversion through the local zone would change the
		// text. The finally block restores the default so other tests are not affected.
		TimeZone.setDefault(TimeZone.getTimeZone("Africa/Johannesburg"));
		try {
			JSONObject written = new JSONObject();
			JSONUtil.unmarshal(written, vehicles.vehicles[0]);
			assertEquals("2014-03-05T08:30:00", written.getString("RTCDateTime"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void storedExpenseTypesReadBackAsWritten() throws Exception {
		AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
		ArrayOfExpenseTypes types = new ArrayOfExpenseTypes();
		types.expenseTypes = new ExpenseType[] { new ExpenseType(7, "Tyres"), new ExpenseType(12, "Toll") };
		// The types are written through settings and read back in the same order.
		settings.setExpenseTypes(types);
		ExpenseType[] read = settings.getExpenseTypes().expenseTypes;
		assertEquals(2, read.length);
		assertEquals(12, read[1].id);
		assertEquals("Toll", read[1].description);
		// An AppSettings made with this second argument finds no stored types and gives an empty
		// array, not null.
		assertEquals(0, new AppSettings(RuntimeEnvironment.getApplication(), ".other").getExpenseTypes().expenseTypes.length);
	}
}
