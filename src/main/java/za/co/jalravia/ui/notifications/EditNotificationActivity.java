/*
 * Lets the user edit one notification slot of a vehicle: its cell number, its e-mail and which of
 * its events are active. onCreate reads the slot's events and the vehicle id from the launching
 * intent, and bind() fills the fields plus one checkbox per event, kept in eventMap by event name.
 * onUpdateButton runs validateAndcommit, which copies the form into the shared events array, then
 * either broadcasts at once or posts the events to the service and broadcasts on success. The
 * receiver registered in onResume turns that broadcast into a RESULTCODE_AOK result carrying the
 * edited events and finishes. It is registered only between onResume and onPause, so a broadcast
 * sent while paused is not received.
 */
package za.co.jalravia.ui.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.jalravia.R;
import za.co.jalravia.domains.ArrayOfNotificationEvents;
import za.co.jalravia.domains.NotificationEvent;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.ui.BaseActivity;
import za.co.jalravia.utils.ValidationUtils;

public class EditNotificationActivity extends BaseActivity {

	/**
	 * Has the same value as Activity.RESULT_CANCELED, so the caller must also check that result
	 * data is present to tell an update from a back press.
	 */
	public static final int RESULTCODE_AOK = 0;
	public static final String EXTRA_ARRAY_OF_NOTIFICATION_EVENTS_OBJ = "EXTRA_NOTIFICATION_EVENTS_OBJ";
	public static final String EXTRA_VEHICLE_ID_LONG = "EXTRA_VEHICLE_ID_LONG";
	/**
	 * Sent and received only inside this activity, through LocalBroadcastManager.
	 */
	private static final String BROADCAST_INTENT_UPDATE_AOK_ACTION = "za.co.jalravia.ui.notifications.BROADCAST_INTENT_UPDATE_AOK_ACTION";
	private LinearLayout editLayout;
	private AutoCompleteTextView mobileNumberEdit;
	private AutoCompleteTextView emailEdit;
	/**
	 * Passed unchanged as the last argument of the notification post.
	 */
	private static final String APPLICATION_GUID = "00000000-0000-0000-0000-000000000000";
	private BroadcastReceiver breceiver;
	private long  vehicleId;
	/**
	 * One checkbox per event name. If two events share a name, the later checkbox replaces the
	 * earlier one here, and both events then read their state from it.
	 */
	private HashMap<String, CheckBox> eventMap = new HashMap<String, CheckBox>();
	/**
	 * The same object is updated by validateAndcommit, posted to the service and returned to the
	 * caller as the result.
	 */
	private ArrayOfNotificationEvents array_events;
	/**
	 * Stays true after a failed or pending post. A second press then posts again, even though the
	 * events already match the form and validateAndcommit reports no change.
	 */
	private boolean hasUnsavedEdits = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreateNoWindowTitle(savedInstanceState);
		super.setContentView(R.layout.notification_edit_window);
		editLayout = (LinearLayout) this.findViewById(R.id.edit_notifications_edit_layout);
		// Previously saved addresses and numbers become the autocomplete suggestions of the two
		// fields.
		String[] emails = super.getAppSettings().getEmails();
		String[] phoneNumbers = super.getAppSettings().getPhoneNumbers();

		ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(this, R.layout.autocomplete_textview, emails);
		ArrayAdapter<String> phoneNumberAdapter = new ArrayAdapter<String>(this, R.layout.autocomplete_textview, phoneNumbers);

		mobileNumberEdit = (AutoCompleteTextView) findViewById(R.id.autocomplete_phonenumber);
		mobileNumberEdit.setAdapter(phoneNumberAdapter);
		// Trims surrounding spaces when the field loses focus, so the shown text matches what
		// validateAndcommit will store.
		mobileNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					mobileNumberEdit.setText(mobileNumberEdit.getText().toString().trim());
			}
		});

		emailEdit = (AutoCompleteTextView) findViewById(R.id.autocomplete_email);
		emailEdit.setAdapter(emailAdapter);
		emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					emailEdit.setText(emailEdit.getText().toString().trim());
			}
		});

		((TextView)findViewById(R.id.general_title)).setText(R.string.edit_notifications_title);

		// bind() reads events[0], so the extra must hold at least one event.
		array_events = (ArrayOfNotificationEvents) this.getIntent().getSerializableExtra(EXTRA_ARRAY_OF_NOTIFICATION_EVENTS_OBJ);			
		// Defaults to 0 when the caller gave no vehicle id.
		vehicleId = this.getIntent().getLongExtra(EXTRA_VEHICLE_ID_LONG, 0);
		// Must run after the fields are found, because it writes into them.
		bind();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returns the edited events to the caller once an update has gone through
		breceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The result intent reuses the action string. The caller reads only the events
				// extra from it.
				Intent i = new Intent(BROADCAST_INTENT_UPDATE_AOK_ACTION);
				i.putExtra(EXTRA_ARRAY_OF_NOTIFICATION_EVENTS_OBJ, array_events);
				EditNotificationActivity.this.setResult(RESULTCODE_AOK, i);
				finish();				
			}			
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(breceiver, new IntentFilter(BROADCAST_INTENT_UPDATE_AOK_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (breceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(breceiver);
	}

	private void bind() {
		boolean isNewNotification;
		
		// The first event stands for the whole slot, since validateAndcommit writes the same
		// number and e-mail into every event. A slot with neither contact counts as new.
		if (TextUtils.isEmpty(array_events.events[0].email) && TextUtils.isEmpty(array_events.events[0].cellNumber))
			isNewNotification = true;
		else
			isNewNotification = false;

		// A new slot is prefilled with the user's default e-mail and phone number instead of its
		// empty values.
		emailEdit.setText(isNewNotification ? super.getAppSettings().getUserDefaultEmail() :  array_events.events[0].email);
		mobileNumberEdit.setText(isNewNotification ? super.getAppSettings().getUserDefaultPhoneNumber() : array_events.events[0].cellNumber);
		LinearLayout checkboxLayout = (LinearLayout) editLayout.findViewById(R.id.edit_notification_event_items_group);

		CheckBox cb;; 
		for (NotificationEvent e : array_events.events) {
			cb = new CheckBox(this);
			// Only the look is a radio button; each box still toggles on its own.
			cb.setButtonDrawable(android.R.drawable.btn_radio);
			cb.setTextAppearance(this, R.style.Tracker_Text_Medium);
			cb.setText(e.name);
			// A new slot starts with every box unchecked, whatever isActive it arrived with.
			cb.setChecked(e.isActive && !isNewNotification );
			checkboxLayout.addView(cb);  
			eventMap.put(e.name , cb);
		}
	}

	/**
	 * Returns true if any event's number, e-mail or active flag differed from the form. The two
	 * contact checks throw before any event is touched. The active-event check runs after the
	 * loop, so the events already hold the form values when it throws.
	 */
	private boolean validateAndcommit() throws Exception{
		boolean hasChanged = false;
		boolean hasActiveEvents = false;
		String cellNumber = mobileNumberEdit .getEditableText().toString().trim();
		String email = emailEdit .getEditableText().toString().trim();

		if (TextUtils.isEmpty(cellNumber) && TextUtils.isEmpty(email))
			throw new Exception("Cell number or Email must be specified");
		if (!TextUtils.isEmpty(email) && !ValidationUtils.validEmailAddress(email))
			throw new Exception(this.getResources().getString(R.string.invalid_email));

		for (NotificationEvent e : array_events.events) 
		{
			if (!TextUtils.equals(e.cellNumber, cellNumber))
				hasChanged |= true;
			e.cellNumber = cellNumber;
			if (!TextUtils.equals(e.email, email))
				hasChanged |= true;
			e.email = email;
			// Each event name has a checkbox, because bind() created one for every event.
			if (e.isActive != eventMap.get(e.name).isChecked())
				hasChanged |= true;

			e.isActive = eventMap.get(e.name).isChecked();
			// Example: with three events and only the second box checked, this ends true and no
			// exception is thrown.
			hasActiveEvents |= e.isActive;
		}

		if (!hasActiveEvents)
			throw new Exception("At least 1 event must be active");

		return hasChanged;
	}


	/**
	 * Commits the form, saves the entered number and e-mail to app settings, then posts every
	 * event of the slot together with its position and contacts.
	 */
	public void onUpdateButton(View v) {
		try	{
			// When nothing changed and no earlier update failed, no request is sent. The broadcast
			// alone closes the screen with the current events as its result.
			if (!validateAndcommit() && !hasUnsavedEdits) {
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_INTENT_UPDATE_AOK_ACTION));
				return;
			}
			String phoneNumber = mobileNumberEdit .getEditableText().toString().trim();
			String email = emailEdit .getEditableText().toString().trim();
			super.getAppSettings().savePhoneNumber(phoneNumber);
			super.getAppSettings().saveEmail(email);
			// The events now hold the edits; they count as changed until the service stores them.
			hasUnsavedEdits = true;
		} catch (Exception e) {
			// Validation messages are shown as a toast and nothing is posted.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		} 

		new UiWebServiceTask(R.string.saving) {
			@Override
			protected WebServiceResponse call(MobiService mobiService) {
				// All values come from array_events, which validateAndcommit has just filled from
				// the form.
				return mobiService.postSetupCustomerVehicleNotification(getLoginAuthToken(), vehicleId, 
						array_events.events[0].position,
						array_events.events[0].cellNumber,
						array_events.events[0].email,
						array_events.events,
						APPLICATION_GUID
						);
			}

			@Override
			protected void onSuccess(JSONArray json) {
			}

			@Override
			protected void onSuccess(JSONObject json) {
				boolean hasFailed = true;
				try {
					Log.d("Tracker", "EditNotification:" + json.toString());
					// Only a reply whose "d" field is true counts as stored. The broadcast then
					// reaches the receiver, which returns the events and closes the screen.
					if (json.has("d") && json.getBoolean("d"))
					{
						hasFailed = false;
						LocalBroadcastManager.getInstance(EditNotificationActivity.this).sendBroadcast(new Intent(BROADCAST_INTENT_UPDATE_AOK_ACTION));
					}
				} catch (JSONException e) { }
				
				// This covers a missing "d" field, a false value and a value that is not a
				// boolean. hasUnsavedEdits stays true, so the next press posts again.
				if (hasFailed)					
					Toast.makeText(EditNotificationActivity.this, "Failed", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

}
