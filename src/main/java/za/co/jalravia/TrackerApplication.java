/*
 * Sets up process-wide state when the app starts. It publishes itself as INSTANCE and builds the
 * AppSettings. It then reads the raw tracker properties resource to pick the web service URL, the
 * geometry service URL and two optional settings values. The static URLs keep their defaults or
 * null until onCreate runs.
 */
package za.co.jalravia;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import za.co.jalravia.utils.AppSettings;

public class TrackerApplication extends Application {
	/**
	 * Keys looked up in the raw properties resource; each one is optional.
	 */
	protected static final String PROP_NAME_WS_URL = "za.co.jalravia.mobiconnect.url";
	protected static final String PROP_NAME_BRANDED_PRODUCT_ID = "za.co.jalravia.mobiconnect.brandedProductId";
	protected static final String PROP_NAME_EMERGENCY_VEHICLE_ID = "za.co.jalravia.mobiconnect.emergencyVehicleId";
	protected static final String PROP_NAME_GEOMETRY_SERVICE_URL = "za.co.jalravia.mobiconnect.geometryServiceUrl";

	/**
	 * User login id
	 */
	public static String currentUsername;

	/**
	 * Full web services url
	 */
	public static String WEBSERVICE_URL;

	/**
	 * ArcGIS geometry service url, ending in /GeometryServer/
	 */
	public static String GEOMETRY_SERVICE_URL = "http://sampleserver3.arcgisonline.com/ArcGIS/rest/services/Geometry/GeometryServer/";

	/**
	 * App instance
	 */
	public static TrackerApplication INSTANCE;
	
	/**
	 * App settings
	 */
	public AppSettings appSettings;

	@Override
	public void onCreate() {
		super.onCreate();

		// INSTANCE and appSettings are set first because the property handling below writes into
		// appSettings.
		INSTANCE = this;
		appSettings = new AppSettings(this);

		Properties prop = loadProperties();

		// A null result means the resource could not be opened, so every property lookup below is
		// skipped.
		if (prop != null) {
			WEBSERVICE_URL = prop.getProperty(PROP_NAME_WS_URL);
		} else {
			WEBSERVICE_URL = null;
		}
		
		if (WEBSERVICE_URL == null
				|| !(WEBSERVICE_URL.startsWith("https://") || WEBSERVICE_URL.startsWith("http://"))) {
			WEBSERVICE_URL = "http://api.qa.example/Mobile.svc/JSON/";
			Toast.makeText(this, "No URL specified", Toast.LENGTH_LONG).show();
		}

		Log.i("Tracker", WEBSERVICE_URL);

		// Unlike the web service URL, the geometry URL is taken exactly as written whenever the
		// key exists.
		if (prop != null && prop.containsKey(PROP_NAME_GEOMETRY_SERVICE_URL)) {
			GEOMETRY_SERVICE_URL = prop.getProperty(PROP_NAME_GEOMETRY_SERVICE_URL);
		}

		if (prop != null && prop.containsKey(PROP_NAME_BRANDED_PRODUCT_ID)) {
			appSettings.setBrandedProduct(prop.getProperty(PROP_NAME_BRANDED_PRODUCT_ID));
		}

		if (prop != null && prop.containsKey(PROP_NAME_EMERGENCY_VEHICLE_ID)) {
			appSettings.setEmergencyVehicleId(prop.getProperty(PROP_NAME_EMERGENCY_VEHICLE_ID));
		}
	}

	/**
	 * Returns properties file
	 */
	protected Properties loadProperties() {
		InputStream input = null;
		Properties prop = null;

		try {
			// open the raw properties resource
			input = getResources().openRawResource(R.raw.tracker);

			// get the keys
			prop = new Properties();
			// If loading fails partway, prop stays non-null and may hold only some of the keys.
			prop.load(input);
		} catch (Exception e) {
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
			}
		}

		// Null only when opening the resource threw; every exception is swallowed.
		return prop;
	}
}
