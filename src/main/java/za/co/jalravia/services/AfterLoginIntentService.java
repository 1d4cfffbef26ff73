/*
 * Runs once per intent on the IntentService worker thread after a login and caches server data
 * locally. It uses the intent's auth token to make four calls in a fixed order through
 * MobiService: emergency numbers, user access, expense types and tracker assembly version. Each
 * result is marshalled or read and stored in AppSettings only when that response succeeds. A
 * failed call is skipped without retry, so earlier cached values stay and the later calls still
 * run.
 */
package za.co.jalravia.services;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.jalravia.config.ArrayOfUserAccess;
import za.co.jalravia.domains.ArrayOfExpenseTypes;
import za.co.jalravia.domains.EmergencyNumbersSet;
import za.co.jalravia.utils.AppSettings;
import za.co.jalravia.utils.JSONUtil;

public class AfterLoginIntentService extends IntentService {

    /**
     * Extra key the caller must set; if it is absent, a null token is passed to every token-based
     * call below.
     */
    public static final String EXTRA_AUTH_TOKEN ="EXTRA_AUTH_TOKEN";

    public AfterLoginIntentService() {
        super(AfterLoginIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // retrieve the auth token from the intent.
        String authToken = intent.getStringExtra(EXTRA_AUTH_TOKEN);
        MobiService service = new MobiService();
        AppSettings appSettings = new AppSettings(this);

        // The emergency vehicle id comes from AppSettings, so the stored value at this moment
        // decides which numbers are fetched.
        WebServiceResponse emergencyNumbersResponse = service.getEmergencyNumber(authToken, appSettings.getEmergencyVehicleId());
        if (emergencyNumbersResponse.isSuccessful()) {
            EmergencyNumbersSet allEmergencyNumbers = new EmergencyNumbersSet();
            JSONUtil.marshal(emergencyNumbersResponse.getJSONObjectResponse(), allEmergencyNumbers);
            new AppSettings(this).setEmergencyNumbers(allEmergencyNumbers);
        }

        WebServiceResponse userAccessResponse = service.getUserAccess(authToken);
        if (userAccessResponse.isSuccessful()) {
            ArrayOfUserAccess userAccessArray = new ArrayOfUserAccess();
            // User access and expense types come back as JSON arrays, while emergency numbers and
            // the version are read as objects.
            JSONUtil.marshal(userAccessResponse.getJSONArrayResponse(), userAccessArray);
            appSettings.setUserAccess(userAccessArray);
        }

        WebServiceResponse expenseTypeResponse = service.getExpenseTypes(authToken);
        if (expenseTypeResponse.isSuccessful()) {
            ArrayOfExpenseTypes expenseTypesArray = new ArrayOfExpenseTypes();
            JSONUtil.marshal(expenseTypeResponse.getJSONArrayResponse(), expenseTypesArray);
            appSettings.setExpenseTypes(expenseTypesArray);
        }

        // This is the only call made without the auth token.
        WebServiceResponse assResponse = service.getAssemblyVersion();
        if(assResponse.isSuccessful()){
            JSONObject assVersion = assResponse.getJSONObjectResponse();
            try {
                // A response without a "d" key, or one whose value cannot be read, leaves the
                // stored version unchanged.
                if(assVersion.has("d"))
                    appSettings.setTrackerAssemblyVersion(assVersion.getString("d"));
            } catch (JSONException e) { }
        }
    }// end method

}// end class
