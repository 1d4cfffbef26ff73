/*
 * Wraps one private SharedPreferences file and offers typed getters and setters for login state,
 * per-user contact details, display settings, emergency numbers, JSON-encoded lists and e-toll
 * choices. Several keys are built by appending the current username, so every per-user read and
 * write depends on what saveUsername last stored. Email and phone histories are kept as
 * comma-separated strings: the save methods append to them without duplicates and the get methods
 * split them back into arrays. Every setter commits through one shared editor straight away, so
 * nothing is batched across calls.
 */
package za.co.jalravia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;

import za.co.jalravia.config.ArrayOfUserAccess;
import za.co.jalravia.domains.ArrayOfExpenseTypes;
import za.co.jalravia.domains.EmergencyNumbersSet;

public class AppSettings {
    
    private static final String PREFERENCE_TRACKER = ".preferences";
    private static final String PREFERENCE_LOGIN_USERNAME = "za.co.jalravia.login.username";
    private static final String PREFERENCE_PHONENUMBERS = "za.co.jalravia.phonenumbers.";
	private static final String PREFERENCE_EMAILS = "za.co.jalravia.emailaddresses.";
	private static final String PREFERENCE_SETTINGS_REFRESH_INTERVALS = "za.co.jalravia.settings.refreshintervals";
    private static final String PREFERENCE_SETTINGS_SHOW_GPS_COORDS = "za.co.jalravia.settings.showgpscoords";
    private static final String PREFERENCE_SETTINGS_LOGGING_ENABLED = "za.co.jalravia.settings.logging.enabled";
    private static final String PREFERENCE_SETTINGS_DEFAULT_USER_EMAIL = "za.co.jalravia.settings.defaultemail.";
    private static final String PREFERENCE_SETTINGS_DEFAULT_USER_PHONENUMBER = "za.co.jalravia.settings.defaultphonenumber.";
    private static final String PREFERENCE_REPORT_LAST_EMAIL = "za.co.jalravia.reports.email.";
    private static final String PREFERENCE_SETTINGS_PLAYBACK_STATUS_ICON = "za.co.jalravia.map.statusicon.";
	private static final String PREFERENCE_BRANDED_PRODUCT_ID = "za.co.jalravia.login.brandedProductId";
	private static final String PREFERENCE_VALID_LOGIN = "za.co.jalravia.login.valid";
	private static final String PREFERENCE_EMERGENCY_VEHICLE_ID = "za.co.jalravia.login.emergencyVehicleId";
	private static final String PREFERENCE_ETOLL_VEHICLE_CLASS = "za.co.jalravia.etoll.vehicleClass";
	private static final String PREFERENCE_ETOLL_HAVE_ETAG = "za.co.jalravia.etoll.haveEtag";
    
    private final Context appContext;
    private final String preferenceName;
    private final SharedPreferences preference;
    /**
     * One editor created at construction is reused by every setter. Each setter commits, so a
     * pending edit such as a remove is flushed by the next commit on this editor.
     */
    private final SharedPreferences.Editor edit;
    
    public AppSettings(Context context) {
        // Uses the default ".preferences" file; the two-argument constructor allows a separate
        // file with another suffix.
        this(context, PREFERENCE_TRACKER);
    }
    
    public AppSettings(Context context, String aPreferenceName) {
        this.appContext = context;
        // File name is the lowercased package name plus the suffix, e.g.
        // "za.co.jalravia.preferences".
        this.preferenceName = this.getPackageName(this.appContext) + aPreferenceName;
        this.preference = this.appContext.getSharedPreferences(this.preferenceName, Context.MODE_PRIVATE);
        this.edit = this.preference.edit();
    }
    
    private String getPackageName(Context context) {

    	return context.getPackageName().toLowerCase();
    }
    
    public String getUsername() {
    	
        // Returns "" when no user has been saved, in which case every per-user key is just its
        // bare prefix.
        return this.preference.getString(PREFERENCE_LOGIN_USERNAME, "");
    }
    
    public void saveUsername(String username) {
    	
    	this.save(PREFERENCE_LOGIN_USERNAME, username);
    }

	/**
	 * No method here ever sets this flag back to false; hasValidLoginOccurred reads false until
	 * this has been called.
	 */
	public void setValidLogin() {

		this.save(PREFERENCE_VALID_LOGIN, true);
	}

	public boolean hasValidLoginOccurred() {

		return this.preference.getBoolean(PREFERENCE_VALID_LOGIN, false);
	}

    public String getUserDefaultPhoneNumber() {
        String username = this.getUsername();
        // The key is the prefix plus the current username, so switching users shows that user's
        // own default. Returns "" if none was saved.
        return this.preference.getString(PREFERENCE_SETTINGS_DEFAULT_USER_PHONENUMBER + username, "");
    }
    
    public void saveUserDefaultPhoneNumber(String phoneNumber) {
        String username = this.getUsername();
        // Besides setting the default, the number is appended to the user's phone history so that
        // it appears as a suggestion.
        this.save(PREFERENCE_SETTINGS_DEFAULT_USER_PHONENUMBER + username, phoneNumber);
        this.savePhoneNumber(phoneNumber);
    }

    
    public String getUserDefaultEmail() {
    	
        final String currentUser = this.getUsername();
        
        return this.preference.getString(PREFERENCE_SETTINGS_DEFAULT_USER_EMAIL + currentUser, "");
    }
    
    public void saveUserDefaultEmail(String email) {
        
        final String currentUser = this.getUsername();
        
        this.save(PREFERENCE_SETTINGS_DEFAULT_USER_EMAIL + currentUser, email);
        this.saveEmail(email);
    }
    
    public String getLastReportEmailAddress(int reportId) {
    	String currentUser = this.getUsername();
    	
    	// Falls back to the user's default email when this report has no remembered address.
    	return this.preference.getString(PREFERENCE_REPORT_LAST_EMAIL + "." + currentUser + "." + reportId, this.getUserDefaultEmail());
    }
    
    public void saveLastReportEmailAddress(int reportId, String email) {
    	String currentUser = this.getUsername();
    	
    	// The address also joins the user's email history before it is remembered for this report.
    	this.saveEmail(email);
    	this.save(PREFERENCE_REPORT_LAST_EMAIL + "." + currentUser + "." + reportId, email);
    }

	public String[] getEmails() {

		String currentUser = this.getUsername();
		List<String> list = new ArrayList<String>(10);

		// If the history key was never written, the default email stands in as a one-entry list.
		// An empty default yields zero tokens and so an empty array, and StringTokenizer skips
		// empty fields, so ",," adds nothing.
		String addresses = preference.getString(PREFERENCE_EMAILS + currentUser, this.getUserDefaultEmail());
		StringTokenizer st = new StringTokenizer(addresses, ",");
		while(st.hasMoreElements()) {
			list.add(st.nextToken());
		}

		return list.toArray(new String[list.size()]);
	}

	public void saveEmail(String email) {
		
		String currentUser = this.getUsername();
		String addresses = this.preference.getString(PREFERENCE_EMAILS + currentUser, "");
		// An empty address is not added.
		if(email.length() > 0 && !hasEntry(addresses, email)) {
			if(addresses.length() > 0) {
				addresses = addresses + ",";
			}
			addresses = addresses + email;
			
			this.save(PREFERENCE_EMAILS + currentUser, addresses);
		}
	}

	/**
	 * Whole entries of the comma-separated list are compared, so an entry inside a longer one
	 * doesn't count.
	 */
	private static boolean hasEntry(String entries, String entry) {
		return ("," + entries + ",").contains("," + entry + ",");
	}

	public String[] getPhoneNumbers() {

		String currentUser = this.getUsername();
		List<String> list = new ArrayList<String>(10);

		// Same fallback as getEmails, using the default phone number instead.
		String numbers = this.preference.getString(PREFERENCE_PHONENUMBERS + currentUser, this.getUserDefaultPhoneNumber());
		StringTokenizer st = new StringTokenizer(numbers, ",");
		while(st.hasMoreElements()) {
			list.add(st.nextToken());
		}

		return list.toArray(new String[list.size()]);
	}

	public void savePhoneNumber(String phoneNumber) {
		
		String currentUser = this.getUsername();
		String numbers = this.preference.getString(PREFERENCE_PHONENUMBERS + currentUser, "");
		Log.d("Tracker","AppSettings::savePhoneNumber() {numbers=" + numbers + "}");
		// Follows the same append-without-duplicates rule as saveEmail; the commit result is only
		// logged.
		if(phoneNumber.length() > 0 && !hasEntry(numbers, phoneNumber)) {
			if(numbers.length() > 0) {
				numbers = numbers + ",";
			}
			numbers = numbers + phoneNumber;
			
			boolean saved = this.save(PREFERENCE_PHONENUMBERS + currentUser, numbers);
			Log.d("Tracker","AppSettings::savePhoneNumber() {saved=" + saved + "}");
		}
	}

	public int getRefreshIntervalInSeconds() {

		// The stored value is a zero-based spinner position mapped to whole minutes: position 0
		// gives 60 seconds and position 4 gives 300.
		final int interval = this.getRefreshInterval() + 1;

		return interval * 60;
	}

	public int getRefreshInterval() {

		int retval = 0;
		try {
			retval = this.preference.getInt(PREFERENCE_SETTINGS_REFRESH_INTERVALS, retval);

		} catch (ClassCastException ccEx) {
			// The key holds a value of another type. The removal is queued on the shared editor
			// and committed together with the reset to 0 by setRefreshInterval, and 0 is returned.
			this.edit.remove(PREFERENCE_SETTINGS_REFRESH_INTERVALS);
			this.setRefreshInterval(retval);
		}

		return retval;
	}

	/**
	 * Callers store a spinner position, not seconds.
	 */
	public void setRefreshInterval(int refreshOption) {

		this.edit.putInt(PREFERENCE_SETTINGS_REFRESH_INTERVALS, refreshOption).commit();
	}

	public boolean getShowGps() {
		
		boolean retval = false;
		try {
			retval = this.preference.getBoolean(PREFERENCE_SETTINGS_SHOW_GPS_COORDS, false);

		} catch (ClassCastException ccEx) {
			// Same recovery as getRefreshInterval: a non-boolean value is replaced by false, and
			// false is returned.
			this.edit.remove(PREFERENCE_SETTINGS_SHOW_GPS_COORDS);
			this.setShowGps(retval);
		}

		return retval;
	}
	
	public void setShowGps(boolean show) {
		
		this.edit.putBoolean(PREFERENCE_SETTINGS_SHOW_GPS_COORDS, show).commit();
	}
	
	public String getEmergencyNumber(final String aKeyName) {
		
		return this.preference.getString(aKeyName, "");
	}
	
	public EmergencyNumbersSet getEmergencyNumbers() {
		
		// Each number is stored under its enum constant's name, matching the keys written by
		// setEmergencyNumbers; a missing number comes back as "".
		String recovery = this.preference.getString(EmergencyNumbersSet.Key.Emergency_Recovery_Assistance.name(), "");
		String medical = this.preference.getString(EmergencyNumbersSet.Key.Emergency_Medical_Assistance.name(), "");
		String roadSide = this.preference.getString(EmergencyNumbersSet.Key.Road_Side_Assistance.name(), "");
		String concierge = this.preference.getString(EmergencyNumbersSet.Key.Personal_Concierge.name(), "");
		String roadsideAndMedical = this.preference.getString(EmergencyNumbersSet.Key.Roadside_and_Medical.name(), "");
		String customerAssistance = this.preference.getString(EmergencyNumbersSet.Key.Customer_Assistance.name(), "");
		
		return new EmergencyNumbersSet(recovery, medical, roadSide, concierge,roadsideAndMedical,customerAssistance);
	}
	
	public void setEmergencyNumbers(EmergencyNumbersSet ens) {
		
		// Each of the six numbers commits on its own rather than as one batch.
		this.save(EmergencyNumbersSet.Key.Emergency_Recovery_Assistance.name(), ens.getRecoveryAssistanceNumber());
		this.save(EmergencyNumbersSet.Key.Emergency_Medical_Assistance.name(), ens.getMedicalAssistanceNumber());
		this.save(EmergencyNumbersSet.Key.Road_Side_Assistance.name(), ens.getRoadsideAssistanceNumber());
		this.save(EmergencyNumbersSet.Key.Personal_Concierge.name(), ens.getPersonalConciergeNumber());
		this.save(EmergencyNumbersSet.Key.Roadside_and_Medical.name(), ens.getRoadsideAndMedicalNumber());
		this.save(EmergencyNumbersSet.Key.Customer_Assistance.name(), ens.getCustomerAssistance());
	}
	
    public ArrayOfUserAccess getUserAccess() throws Exception {
        
        ArrayOfUserAccess array = new ArrayOfUserAccess();
        // A missing key reads as "[]", an empty array. Stored text that isn't a valid JSON array
        // makes the JSONArray constructor throw, and this method passes the exception on.
        JSONArray json = new JSONArray(this.preference.getString("user_access", "[]"));
        JSONUtil.marshal(json, array);
        
        return array;
    }
    
    public void setUserAccess(ArrayOfUserAccess userAccess) {
        
        JSONArray json = new JSONArray();
        JSONUtil.unmarshal(json, userAccess);
        
        // The text stored here is what getUserAccess parses back under the same "user_access" key.
        this.save("user_access", json.toString());
    }
    
    public void setExpenseTypes(ArrayOfExpenseTypes eTypes) {
    	
    	JSONArray json = new JSONArray();
        JSONUtil.unmarshal(json, eTypes);
        
        // Stored under "expense_types", the key getExpenseTypes reads, where "[]" is the default.
        this.save("expense_types", json.toString());
    }
    
    public ArrayOfExpenseTypes getExpenseTypes() throws Exception {
        
        ArrayOfExpenseTypes array = new ArrayOfExpenseTypes();
        JSONArray json = new JSONArray(this.preference.getString("expense_types", "[]"));
        JSONUtil.marshal(json, array);
        
        return array;
    }

    public boolean isWebServiceLoggingEnabled() {
        
        return this.preference.getBoolean(PREFERENCE_SETTINGS_LOGGING_ENABLED, false);
    }
    
    public void setWebServiceLogging(boolean enabled) {
        
        this.edit.putBoolean(PREFERENCE_SETTINGS_LOGGING_ENABLED, enabled).commit();
    }
    
    public boolean getNotificationDisclaimerAcceptance(String authToken) {
        
        String username = this.getUsername();
        boolean retval = false;
        
        try {
            // The key embeds the trimmed username. Acceptance counts only when the stored token
            // equals the one passed in, so a new token reads as not accepted.
            String auth = this.preference.getString("za.co.jalravia.notification.disclaimer."+username.trim()+".accepted", null);
            
            if(auth != null) {
                retval = authToken.equals(auth);
            }
        } catch (ClassCastException ccEx) {
            
            // A non-string value under this key is deleted at once, and the method returns false.
            this.edit.remove("za.co.jalravia.notification.disclaimer."+username.trim()+".accepted").commit();
        }
        
        return retval;
    }
    
    public boolean setNotificationDisclaimerAcceptance(String authToken) {
        
        String username = this.getUsername();
        return this.edit.putString("za.co.jalravia.notification.disclaimer."+username.trim()+".accepted", authToken).commit();
    }
    
    public String getTrackerAssemblyVersion() {
        
        // Returns null rather than "" when no version has been saved.
        return this.preference.getString("za.co.jalravia.api.version", null);
    }
    
    public boolean setTrackerAssemblyVersion(String version) {
        
        return this.edit.putString("za.co.jalravia.api.version", version).commit();
    }
    
    public void setPlaybackStatusIconPreference(String type) {
        
        // Keyed by the trimmed username, as getPlaybackStatusIconPreference reads it.
        String username = this.getUsername().trim();
        this.edit.putString(PREFERENCE_SETTINGS_PLAYBACK_STATUS_ICON + username, type.trim()).commit();
    }
    
    public String getPlaybackStatusIconPreference(String defaultType) {
        
        String username = this.getUsername().trim();
        // Returns the caller's default when this user has no saved choice.
        return this.preference.getString(PREFERENCE_SETTINGS_PLAYBACK_STATUS_ICON + username, defaultType);
    }

	public void setBrandedProduct(final String brandedProductId) {

		this.save(PREFERENCE_BRANDED_PRODUCT_ID, brandedProductId);
	}

	public String getBrandedProduct() {

		return this.preference.getString(PREFERENCE_BRANDED_PRODUCT_ID, "");
	}

	public String getEmergencyVehicleId() {

		// Defaults to "1" when no id has been stored.
		return this.preference.getString(PREFERENCE_EMERGENCY_VEHICLE_ID, "1");
	}

	public void setEmergencyVehicleId(final String emergencyVehicleId) {

		this.save(PREFERENCE_EMERGENCY_VEHICLE_ID, emergencyVehicleId);
	}

	public void setLastEtollVehicleClass(final int vehicleClass) {

		// Saved as a string, so getLastEtollVehicleClass parses it back.
		this.save(PREFERENCE_ETOLL_VEHICLE_CLASS, String.valueOf(vehicleClass));
	}

	public int getLastEtollVehicleClass() {

		// Returns -1 when nothing is stored. A stored value that isn't a decimal integer makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(this.preference.getString(PREFERENCE_ETOLL_VEHICLE_CLASS, "-1"));
	}

	public void setHaveEtag(final boolean haveETag) {

		this.save(PREFERENCE_ETOLL_HAVE_ETAG, haveETag);
	}

	public boolean getHaveEtag() {

		return this.preference.getBoolean(PREFERENCE_ETOLL_HAVE_ETAG, false);
	}


	private boolean save(final String aKeyName, final String aValue) {
		
		// Returns the commit result, true if the write reached storage; savePhoneNumber is the
		// only caller that looks at it.
		return this.edit.putString(aKeyName, aValue).commit();
	}

	private boolean save(final String aKeyName, final boolean aValue) {

		return this.edit.putBoolean(aKeyName, aValue).commit();
	}

}
