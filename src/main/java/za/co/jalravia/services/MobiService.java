/*
 * Wraps the tracker's JSON web service: each public method turns its arguments into named string
 * parameters, sends one request for one service method and returns a WebServiceResponse. Most
 * calls go through the protected get helpers, which append the method name to
 * TrackerApplication.WEBSERVICE_URL, hand the pairs to RestClient and turn any exception into an
 * error response. requestReport and postSetupCustomerVehicleNotification instead build a JSON body
 * and post it. Every call except login and getAssemblyVersion sends the auth token as p_uiTokenID,
 * and the class holds no mutable state of its own.
 */
package za.co.jalravia.services;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.jalravia.TrackerApplication;
import za.co.jalravia.domains.NotificationEvent;
import za.co.jalravia.domains.ReportTypeParameter;
import za.co.jalravia.ui.BaseActivity;
import za.co.jalravia.utils.DateUtil;

public class MobiService {
    /**
     * Remote method names; the get and post helpers append them to the base URL, so changing a
     * value changes which service method is called, and the public ones can also be used by other
     * classes.
     */
    private static final String WS_METHOD_CREATE_MOBI_CONSUMER_DEVICE_ENTRY = "CreateMobiConsumerDeviceEntry";
    public static final String WS_METHOD_GET_ASSEMBLY_VERSION = "GetAssemblyVersion";
    private static final String WS_METHOD_GET_CREATE_EXPENSE = "CreateExpense";
    private static final String WS_METHOD_GET_CREATE_NAMED_TRIP = "CreateNamedTrip";
    private static final String WS_METHOD_GET_DELETE_EXPENSE = "DeleteExpense";
    private static final String WS_METHOD_GET_DELETE_NAMED_LOGBOOK_TRIP = "DeleteNamedLogBookTrip";
    private static final String WS_METHOD_GET_EXPENSES = "GetExpenses";
    private static final String WS_METHOD_GET_EXPENSE_TYPES = "GetExpenseTypes";
    public static final String WS_METHOD_GET_GETLASTKNOWNVEHICLEPOSITIONBYID = "GetLastKnownVehiclePositionByID";
    private static final String WS_METHOD_GET_NOTIFICATIONS = "GetCustomerVehicleNotifications";
    private static final String WS_METHOD_GET_ODOMETER = "GetOdo";
    private static final String WS_METHOD_GET_SECURITY_TOKEN = "GetSecurityToken";
    private static final String WS_METHOD_GET_TRIPS = "GetTrips";
    private static final String WS_METHOD_GET_UNIT_PLAYBACK = "UnitPlayBack";
    private static final String WS_METHOD_GET_UPDATE_EXPENSE = "UpdateExpense";
    public static final String WS_METHOD_NAME_GETEMERGENCYNUMBERS = "GetEmergencyNumbers";
    public static final String WS_METHOD_NAME_GETLASTKNOWNVEHICLEPOSITION = "GetLastKnownVehiclePosition";
    public static final String WS_METHOD_NAME_GET_BEHAVIOUR_AVERAGE = "GetBehaviourAverage";
    public static final String WS_METHOD_NAME_GET_BEHAVIOUR_DETAIL = "GetBehaviourDetail";
    public static final String WS_METHOD_NAME_GET_BEHAVIOUR_POSITION_DETAIL = "GetBehaviourPositionDetail";
    public static final String WS_METHOD_NAME_GET_BEHAVIOUR_TRIP_DETAIL = "GetBehaviourTripDetail";
    public static final String WS_METHOD_NAME_GET_DRIVER_BEHAVIOUR = "GetVehicleBehaviourInformation";
    private static final String WS_METHOD_NAME_GET_REPORT_LIST = "GetReports";

    public static final String WS_METHOD_NAME_GET_SAVINGS_AMOUNT = "GetSavingsAmount";
    private static final String WS_METHOD_NAME_GET_SET_ALIAS = "SetAlias";
    private static final String WS_METHOD_NAME_GET_SET_ODO = "SetOdo";
    public static final String WS_METHOD_NAME_GET_TOLL_CLASSES = "GetTollClasses";
    public static final String WS_METHOD_NAME_GET_TOLL_TRANSACTION_REPORT = "GetTollTransactionReport";
    private static final String WS_METHOD_POST_REQUEST_REPORT = "RequestReport";
    private static final String WS_METHOD_POST_SETUP_CUSTOMER_VEHICLE_NOTIFICATIONS_MAINTAIN_DEFAULTS = "SetupCustomerVehicleNotificationsMaintainDefaults";
    /**
     * Response handler used only by updateTripClassification and updateNamedLogBookTrip; it turns
     * the raw HTTP body into a WebServiceResponse and reports any non-JSON reply as an error
     * instead of passing it on.
     */
    private static final ResponseHandler<WebServiceResponse> CONFIRMATION_RESPONSE_HANDLER = new ResponseHandler<WebServiceResponse>() {
        @Override
        public WebServiceResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            WebServiceResponse webServiceResponse;
            HttpEntity entity = response.getEntity();
            // A reply with no body at all becomes an error response rather than an empty success.
            if (entity == null) {
                webServiceResponse = new WebServiceResponse(new Exception("Could not communicate with Tracker."));
            } else {
                String jsonString = EntityUtils.toString(entity, "UTF-8");
                // Only a body containing an opening brace counts as JSON, so a reply of true or an
                // HTML error page becomes the generic communication error, while {"Result":1} is
                // wrapped as is.
                if (jsonString.contains("{")) {
                    webServiceResponse = new WebServiceResponse(jsonString);
                } else {
                    webServiceResponse = new WebServiceResponse(new Exception("Communication Error. Please conact Tracker for further assistance"));
                }
            }
            return webServiceResponse;
        }
    };

    /**
     * The only request sent with no parameters at all; the empty array selects the varargs get
     * overload with nothing to append.
     */
    public WebServiceResponse getAssemblyVersion() {
        return get(WS_METHOD_GET_ASSEMBLY_VERSION, new BasicNameValuePair[0]);
    }

    /**
     * The credentials go out as plain name/value pairs with no token, and the token read from this
     * reply is what every later call passes as authToken.
     */
    public WebServiceResponse login(String aUsername, String aPassword) {
        return get(WS_METHOD_GET_SECURITY_TOKEN, pair("p_sUsername", aUsername), pair("p_sPassword", aPassword));
    }

    public WebServiceResponse getSavingsAmount(String authToken, long customerVehicleId) {
        // Uses the three-argument get overload, so this request goes to its own fixed base URL
        // rather than WEBSERVICE_URL; the insurance product id is fixed at 10 and sent as the
        // string 10.
        return get("http://services.example/AF.svc/JSON/", WS_METHOD_NAME_GET_SAVINGS_AMOUNT, newUiTokenId(authToken), pair("p_liCustomerVehicleID", customerVehicleId), pair("p_liInsuranceProductID", 10L));
    }

    /**
     * The int calculationType resolves to pair(String, long), the most specific widening, so 3 is
     * sent as 3 rather than the 3.0 the double overload would produce.
     */
    public WebServiceResponse getBehaviourAverage(String authToken, long customerVehicleId, Date startDate, Date endDate, int calculationType) {
        // A new formatter on each call means no formatter instance is shared between threads
        // running these requests.
        DateFormat dateFormat = DateUtil.newWSDateFormat();
        return get(WS_METHOD_NAME_GET_BEHAVIOUR_AVERAGE, new BasicNameValuePair[]{newUiTokenId(authToken), pair("p_liCustomerVehicleID", customerVehicleId), pair("p_dtStart", dateFormat.format(startDate)), pair("p_dtEnd", dateFormat.format(endDate)), pair("p_iCalculationTypeID", calculationType)});
    }

    /**
     * Same vehicle and date-range parameters as getBehaviourAverage, without a calculation type.
     */
    public WebServiceResponse getDriverBehaviour(String authToken, long customerVehicleId, Date startDate, Date endDate) {
        DateFormat dateFormat = DateUtil.newWSDateFormat();
        return get(WS_METHOD_NAME_GET_DRIVER_BEHAVIOUR, new BasicNameValuePair[]{newUiTokenId(authToken), pair("p_liCustomerVehicleID", customerVehicleId), pair("p_dtStart", dateFormat.format(startDate)), pair("p_dtEnd", dateFormat.format(endDate))});
    }

    public WebServiceResponse getBehaviourDetail(String authToken, long customerVehicleId, Date startDate, Date endDate, int calculationType) {
        DateFormat dateFormat = DateUtil.newWSDateFormat();
        return get(WS_METHOD_NAME_GET_BEHAVIOUR_DETAIL, new BasicNameValuePair[]{newUiTokenId(authToken), pair("p_liCustomerVehicleID", customerVehicleId), pair("p_dtStart", dateFormat.format(startDate)), pair("p_dtEnd", dateFormat.format(endDate)), pair("p_iCalculationTypeID", calculationType)});
    }

    public WebServiceResponse getBehaviourPositionDetail(String authToken, long customerVehicleId, Date startDate, Date endDate) {
        DateFormat dateFormat = DateUtil.newWSDateFormat();
        return get(WS_METHOD_NAME_GET_BEHAVIOUR_POSITION_DETAIL, new BasicNameValuePair[]{newUiTokenId(authToken), pair("p_liCustomerVehicleID", customerVehicleId), pair("p_dtStart", dateFormat.format(startDate)), pair("p_dtEnd", dateFormat.format(endDate))});
    }

    public WebServiceResponse getBehaviourTripDetail(String authToken, long customerVehicleId, Date startDate, Date endDate) {
        DateFormat dateFormat = DateUtil.newWSDateFormat();
        return get(WS_METHOD_NAME_GET_BEHAVIOUR_TRIP_DETAIL, new BasicNameValuePair[]{newUiTokenId(authToken), pair("p_liCustomerVehicleID", customerVehicleId), pair("p_dtStart", dateFormat.format(startDate)), pair("p_dtEnd", dateFormat.format(endDate))});
    }

    public WebServiceResponse getTollClasses(String authToken) {
        return get(WS_METHOD_NAME_GET_TOLL_CLASSES, new BasicNameValuePair[]{newUiTokenId(authToken)});
    }

    /**
     * The toll report uses p_dtStartDate and p_dtEndDate rather than the p_dtStart and p_dtEnd
     * names used by the behaviour calls, and eTag is sent as the string true or false.
     */
    public WebServiceResponse getTollTransactionReport(String authToken, long customerVehicleId, Date startDate, Date endDate, int tollClassId, boolean eTag) {
        DateFormat dateFormat = DateUtil.newWSDateFormat();
        return get(WS_METHOD_NAME_GET_TOLL_TRANSACTION_REPORT, new BasicNameValuePair[]{newUiTokenId(authToken), pair("p_liCustomerVehicleID", customerVehicleId), pair("p_dtStartDate", dateFormat.format(startDate)), pair("p_dtEndDate", dateFormat.format(endDate)), pair("p_iTollClassID", tollClassId), pair("p_bEtag", eTag)});
    }

    /**
     * Asks for the last known position of every vehicle the token can see; only the token is sent.
     */
    public WebServiceResponse getListOfVehicles(String aAuthToken) {
        return get(WS_METHOD_NAME_GETLASTKNOWNVEHICLEPOSITION, newUiTokenId(aAuthToken));
    }

    public WebServiceResponse getVehicleDetail(String aAuthToken, long aVehicleID) {
        // This call and createMobiConsumerDeviceEntry name the vehicle p_CustomerVehicleID,
        // without the li prefix used by the other calls.
        return get(WS_METHOD_GET_GETLASTKNOWNVEHICLEPOSITIONBYID, newUiTokenId(aAuthToken), pair("p_CustomerVehicleID", aVehicleID));
    }

    public WebServiceResponse updateVehicleAlias(String aAuthToken, long aVehicleID, String newAlias) {
        return get(WS_METHOD_NAME_GET_SET_ALIAS, newUiTokenId(aAuthToken), pair("p_liCustomerVehicleID", aVehicleID), pair("p_sAlias", newAlias));
    }

    /**
     * newOdo widens to long, so an odometer of 120000 is sent as 120000.
     */
    public WebServiceResponse updateVehicleOdo(String aAuthToken, long aVehicleID, int newOdo) {
        return get(WS_METHOD_NAME_GET_SET_ODO, newUiTokenId(aAuthToken), pair("p_liCustomerVehicleID", aVehicleID), pair("p_iValue", newOdo));
    }

    /**
     * The vehicle id arrives here as a String and is passed through unchanged through the
     * CharSequence overload, unlike the long ids elsewhere.
     */
    public WebServiceResponse getEmergencyNumber(String aAuthToken, String aVehicleID) {
        return get(WS_METHOD_NAME_GETEMERGENCYNUMBERS, newUiTokenId(aAuthToken), pair("p_liCustomerVehicleID", aVehicleID));
    }

    public WebServiceResponse getListOfReports(String authToken, long vehicleId) {
        return get(WS_METHOD_NAME_GET_REPORT_LIST, newUiTokenId(authToken), pair("p_liCustomerVehicleID", vehicleId));
    }

    /**
     * Unlike the get calls, this sends a JSON body, because the report parameters form a map
     * rather than a flat list.
     */
    public WebServiceResponse requestReport(String authToken, long reportId, ReportTypeParameter[] reportParams, String email) {
        WebServiceResponse response;
        try {
            JSONObject json = new JSONObject();
            json.put("p_uiTokenID", authToken);
            json.put("p_iReportID", reportId);
            json.put("p_sEmailAddress", email);
            JSONObject pjson = new JSONObject();
            // Each parameter becomes a key of its numeric id as text, so ids 4 and 7 give
            // {"4":v4,"7":v7}; a repeated id keeps only the last value.
            for (ReportTypeParameter p : reportParams) {
                pjson.put(Integer.toString(p.id), p.value);
            }
            json.put("p_ReportParametersIDWithValue", pjson);
            // The request body carries the auth token, so only the report parameters are logged
            Log.d("Tracker", "MobiService::requestReport()->" + pjson.toString());
            // post may throw, for example on encoding, so its failure is caught below and returned
            // as an error response like the JSON failure.
            response = post(WS_METHOD_POST_REQUEST_REPORT, json.toString());
        } catch (JSONException e) {
            response = new WebServiceResponse(e);
        } catch (Exception e) {
            response = new WebServiceResponse(e);
        }
        return response;
    }

    /**
     * Trips, expenses and odometer use the GMT-suffixed date parameter names; the dates are
     * formatted by DateUtil's web service format, not converted here.
     */
    public WebServiceResponse getTrips(long vehicleId, Date start, Date end, String authToken) {
        DateFormat dateFormat = DateUtil.newWSDateFormat();
        return get(WS_METHOD_GET_TRIPS, newUiTokenId(authToken), pair("p_liCustomerVehicleID", vehicleId), pair("p_dtStartGMT", dateFormat.format(start)), pair("p_dtEndGMT", dateFormat.format(end)));
    }

    public WebServiceResponse getExpenses(long vehicleId, Date start, Date end, String authToken) {
        DateFormat dateFormat = DateUtil.newWSDateFormat();
        return get(WS_METHOD_GET_EXPENSES, newUiTokenId(authToken), pair("p_liCustomerVehicleID", vehicleId), pair("p_dtStartGMT", dateFormat.format(start)), pair("p_dtEndGMT", dateFormat.format(end)));
    }

    public WebServiceResponse getExpenseTypes(String authToken) {
        return get(WS_METHOD_GET_EXPENSE_TYPES, newUiTokenId(authToken));
    }

    /**
     * Requests the odometer reading at one moment rather than for a range.
     */
    public WebServiceResponse getOdometer(long vehicleId, Date date, String authToken) {
        DateFormat dateFormat = DateUtil.newWSDateFormat();
        return get(WS_METHOD_GET_ODOMETER, newUiTokenId(authToken), pair("p_liCustomerVehicleID", vehicleId), pair("p_dtTimestampGMT", dateFormat.format(date)));
    }

    /**
     * The same parameters as createExpense plus the expense id, which picks the row to change;
     * quantity and cost go through the double overload, so 2 litres is sent as 2.0.
     */
    public WebServiceResponse updateExpense(String authToken, long vehicleId, long expenseId, int expenseTypeId, String note, double quantity, double cost, long odometer, Date expenseDate) {
        DateFormat dateFormat = DateUtil.newWSDateFormat();
        // Every CharSequence value goes through toString in pair, so a null note throws
        // NullPointerException here, before get and its catch are reached.
        return get(WS_METHOD_GET_UPDATE_EXPENSE, newUiTokenId(authToken), pair("p_liCustomerVehicleID", vehicleId), pair("p_liLogBookExpenseID", expenseId), pair("p_iExpenseTypeID", expenseTypeId), pair("p_sExpenseNote", note), pair("p_fQuantity", quantity), pair("p_dCost", cost), pair("p_iOdoReading", odometer), pair("p_dtTimeStampGMT", dateFormat.format(expenseDate)));
    }

    public WebServiceResponse createExpense(String authToken, long vehicleId, int expenseTypeId, String note, double quantity, double cost, long odometer, Date expenseDate) {
        DateFormat dateFormat = DateUtil.newWSDateFormat();
        return get(WS_METHOD_GET_CREATE_EXPENSE, newUiTokenId(authToken), pair("p_liCustomerVehicleID", vehicleId), pair("p_iExpenseTypeID", expenseTypeId), pair("p_sExpenseNote", note), pair("p_fQuantity", quantity), pair("p_dCost", cost), pair("p_iOdoReading", odometer), pair("p_dtTimeStampGMT", dateFormat.format(expenseDate)));
    }

    /**
     * The int expenseId widens to long through pair, matching the li prefix of the parameter.
     */
    public WebServiceResponse deleteExpense(String authToken, long vehicleId, int expenseId) {
        return get(WS_METHOD_GET_DELETE_EXPENSE, newUiTokenId(authToken), pair("p_liCustomerVehicleID", vehicleId), pair("p_liLogBookExpenseID", expenseId));
    }

    /**
     * Notification settings are keyed by vehicle, position index and application id, and the
     * vehicle id here is an int with the i prefix.
     */
    public WebServiceResponse getCustomerVehicleNotifications(String authToken, int vehicleId, int position, String applicationId) {
        return get(WS_METHOD_GET_NOTIFICATIONS, newUiTokenId(authToken), pair("p_iCustomerVehicleID", vehicleId), pair("p_iPositionIndex", position), pair("p_uiApplicationID", applicationId));
    }

    /**
     * Sends the full notification setup as one JSON body; each event becomes a key of its name
     * with its active flag as value, so a later event with the same name replaces an earlier one.
     */
    public WebServiceResponse postSetupCustomerVehicleNotification(String authToken, long vehicleId, int position, String mobileNumber, String email, NotificationEvent[] events, String applicationId) {
        JSONObject json = new JSONObject();
        try {
            json.put("p_uiTokenID", authToken);
            json.put("p_iCustomerVehicleID", vehicleId);
            json.put("p_iPositionIndex", position);
            json.put("p_sCellPhoneNumber", mobileNumber);
            json.put("p_sEmailAddress", email);
            json.put("p_uiApplicationID", applicationId);
            JSONObject eventsJSON = new JSONObject();
            for (NotificationEvent event : events) {
                eventsJSON.put(event.name, event.isActive);
            }
            json.put("p_NotificationEventNameList", eventsJSON);
        } catch (JSONException e) {
        }
        try {
            // Any failure from post, including the UTF-8 encoding step, is returned as an error
            // response instead of thrown.
            return post(WS_METHOD_POST_SETUP_CUSTOMER_VEHICLE_NOTIFICATIONS_MAINTAIN_DEFAULTS, json.toString());
        } catch (Exception e) {
            return new WebServiceResponse(e);
        }
    }

    public WebServiceResponse getUserAccess(String authToken) {
        // Uses a string literal rather than a named constant; only the token is sent.
        return get("GetUserAccess", newUiTokenId(authToken));
    }

    /**
     * Null point names are never passed to pair, which would throw on them, so each combination of
     * names gets its own parameter list.
     */
    public WebServiceResponse createNamedTrip(String authToken, long logbookTripId, long vehicleId, String startName, String endName, boolean isPrivate, String note, boolean autoRoute) {
        // Only an end name: start is omitted and autoRoute is passed through as given.
        if (startName == null && endName != null) {
            return get(WS_METHOD_GET_CREATE_NAMED_TRIP, newUiTokenId(authToken), pair("p_liLogBookTripID", logbookTripId), pair("p_liCustomerVehicleID", vehicleId), pair("p_sEndPointName", endName), pair("p_bIsPrivateTrip", isPrivate), pair("p_sNamedTripNote", note), pair("p_bCreateAutoRoute", autoRoute));
        } else if (startName != null && endName == null) {
            return get(WS_METHOD_GET_CREATE_NAMED_TRIP, newUiTokenId(authToken), pair("p_liLogBookTripID", logbookTripId), pair("p_liCustomerVehicleID", vehicleId), pair("p_sStartPointName", startName), pair("p_bIsPrivateTrip", isPrivate), pair("p_sNamedTripNote", note), pair("p_bCreateAutoRoute", false));
        } else if (startName == null && endName == null) {
            return get(WS_METHOD_GET_CREATE_NAMED_TRIP, newUiTokenId(authToken), pair("p_liLogBookTripID", logbookTripId), pair("p_liCustomerVehicleID", vehicleId), pair("p_bIsPrivateTrip", isPrivate), pair("p_sNamedTripNote", note), pair("p_bCreateAutoRoute", false));
        } else {
            return get(WS_METHOD_GET_CREATE_NAMED_TRIP, newUiTokenId(authToken), pair("p_liLogBookTripID", logbookTripId), pair("p_liCustomerVehicleID", vehicleId), pair("p_sStartPointName", startName), pair("p_sEndPointName", endName), pair("p_bIsPrivateTrip", isPrivate), pair("p_sNamedTripNote", note), pair("p_bCreateAutoRoute", autoRoute));
        }
    }

    /**
     * Builds RestClient directly so that CONFIRMATION_RESPONSE_HANDLER reads the reply; this call
     * sits outside the try block the get helpers use, so an unchecked exception from it reaches
     * the caller.
     */
    public WebServiceResponse updateTripClassification(String loginAuthToken, long logBookTripID, long vehicleId, boolean privateTrip, CharSequence note) {
        return new RestClient(TrackerApplication.WEBSERVICE_URL + "UpdateTripClassification", Arrays.asList(new BasicNameValuePair[]{newUiTokenId(loginAuthToken), pair("p_liLogBookTripID", logBookTripID), pair("p_liCustomerVehicleID", vehicleId), pair("p_bIsPrivate", privateTrip), pair("p_sNote", note)})).setResponseHandler(CONFIRMATION_RESPONSE_HANDLER).get();
    }

    /**
     * All CharSequence arguments pass through pair's toString, so every one of them must be
     * non-null here, unlike createNamedTrip, which leaves out null names.
     */
    public WebServiceResponse updateNamedLogBookTrip(String loginAuthToken, long logBookTripID, long vehicleId, CharSequence startUserDefinedName, CharSequence endUserDefinedName, boolean privateTrip, CharSequence note, boolean autoRoute) {
        return new RestClient(TrackerApplication.WEBSERVICE_URL + "UpdateNamedLogBookTrip", Arrays.asList(new BasicNameValuePair[]{newUiTokenId(loginAuthToken), pair("p_liLogBookTripID", logBookTripID), pair("p_liCustomerVehicleID", vehicleId), pair("p_sStartPointName", startUserDefinedName), pair("p_sEndPointName", endUserDefinedName), pair("p_bIsPrivateTrip", privateTrip), pair("p_sNamedTripNote", note.toString()), pair("p_bUpdateAutoRoute", autoRoute)})).setResponseHandler(CONFIRMATION_RESPONSE_HANDLER).get();
    }

    /**
     * The three flags choose which parts of the named trip to remove, start name, end name or auto
     * route, and are sent as true or false.
     */
    public WebServiceResponse deleteNamedLogBookTrip(String loginAuthToken, long logBookTripID, long vehicleId, boolean deleteFrom, boolean deleteTo, boolean deleteAutoRoute) {
        return get(WS_METHOD_GET_DELETE_NAMED_LOGBOOK_TRIP, newUiTokenId(loginAuthToken), pair("p_liLogBookTripID", logBookTripID), pair("p_liCustomerVehicleID", vehicleId), pair("p_bDeleteStartPointName", deleteFrom), pair("p_bDeleteEndPointName", deleteTo), pair("p_bDeleteAutoRoute", deleteAutoRoute));
    }

    public WebServiceResponse getUnitPlayBack(String loginAuthToken, long vehicleId, Date startDate, Date endDate) {
        DateFormat df = DateUtil.newWSDateFormat();
        // Logs the vehicle and formatted range but not the token, which travels only in the
        // request.
        Log.d("Tracker", "MobiService::getUnitPlayBack() {vehicleId=" + vehicleId + ",start=" + df.format(startDate) + ",end=" + df.format(endDate) + "}");
        return get(WS_METHOD_GET_UNIT_PLAYBACK, newUiTokenId(loginAuthToken), pair("p_liCustomerVehicleID", vehicleId), pair("p_dtStartGMT", df.format(startDate)), pair("p_dtEndGMT", df.format(endDate)));
    }

    /**
     * Every authenticated call builds its token parameter here, so the parameter name is defined
     * in one place.
     */
    protected BasicNameValuePair newUiTokenId(String authToken) {
        return pair("p_uiTokenID", authToken);
    }

    /**
     * int arguments also land here, since widening to long is chosen over double, and are sent in
     * plain decimal form.
     */
    protected BasicNameValuePair pair(String name, long value) {
        return pair(name, Long.toString(value));
    }

    protected BasicNameValuePair pair(String name, boolean value) {
        return pair(name, Boolean.toString(value));
    }

    protected BasicNameValuePair pair(String name, CharSequence value) {
        // toString turns StringBuilder or other CharSequence values into the String
        // BasicNameValuePair needs, and throws on null.
        return new BasicNameValuePair(name, value.toString());
    }

    protected BasicNameValuePair pair(String name, double value) {
        // Double.toString always writes a decimal point, so 5 becomes 5.0 and very large or small
        // values use exponent form, such as 1.0E7.
        return new BasicNameValuePair(name, Double.toString(value));
    }

    /**
     * Turns any exception from the request into an error response, so the public wrappers that use
     * it never throw once their arguments have been built.
     */
    protected WebServiceResponse get(String methodName, BasicNameValuePair... params) {
        WebServiceResponse response;
        try {
            response = RestClient.get(TrackerApplication.WEBSERVICE_URL + methodName, params);
        } catch (Exception e) {
            response = new WebServiceResponse(e);
        }
        return response;
    }

    /**
     * Same as the method above but with a caller-supplied base URL; getSavingsAmount is the only
     * caller and uses it for its separate endpoint.
     */
    protected WebServiceResponse get(String baseUrl, String methodName, BasicNameValuePair... params) {
        WebServiceResponse response;
        try {
            response = RestClient.get(baseUrl + methodName, params);
        } catch (Exception e) {
            response = new WebServiceResponse(e);
        }
        return response;
    }

    private WebServiceResponse get(String methodName, ResponseHandler responseHandler, BasicNameValuePair... params) {
        WebServiceResponse response;
        try {
            // Arrays.asList gives a fixed-size list that is a view of the varargs array.
            response = new RestClient(TrackerApplication.WEBSERVICE_URL + methodName, Arrays.asList(params)).setResponseHandler(responseHandler).get();
        } catch (Exception e) {
            response = new WebServiceResponse(e);
        }
        return response;
    }

    /**
     * Encodes the JSON text as UTF-8 bytes for the body; it declares Exception, so both callers
     * catch it and turn it into an error response.
     */
    private WebServiceResponse post(String methodName, String data) throws Exception {
        return RestClient.post(TrackerApplication.WEBSERVICE_URL + methodName, new ByteArrayEntity(data.getBytes("UTF-8")));
    }

    public WebServiceResponse createMobiConsumerDeviceEntry(String authToken, String brandedProduct, long aVehicleID) {
        // Registers this device for the vehicle, reporting the Android release, manufacturer and
        // model from Build along with the app version and the given branded product name; the
        // platform is always sent as Android.
        return get(WS_METHOD_CREATE_MOBI_CONSUMER_DEVICE_ENTRY, newUiTokenId(authToken), pair("p_sApplicationPlatform", "Android"), pair("p_sOperatingSystemInfo", Build.VERSION.RELEASE), pair("p_sApplicationVersion", BaseActivity.getVersionNumber()), pair("p_sDeviceManufacturer", Build.MANUFACTURER), pair("p_sDeviceModel", Build.MODEL), pair("p_CustomerVehicleID", aVehicleID), pair("p_sBrandedProduct", brandedProduct));
    }
}
