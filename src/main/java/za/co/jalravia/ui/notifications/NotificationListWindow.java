/*
 * Lists a vehicle's notification slots, each an ArrayOfNotificationEvents whose first event
 * carries the slot's position and contacts. onResume loads the slots from the service if the list
 * is empty, but only once the per-login disclaimer is accepted; otherwise it shows the disclaimer
 * dialog. Tapping a row opens EditNotificationActivity for that slot, and onActivityResult merges
 * the returned events back. A long press offers delete, which posts empty contacts and clears the
 * slot locally. The list is saved in the instance state, so after recreation it is rebound without
 * reloading, and bindList rebuilds the adapter over the same list after each change.
 */
package za.co.jalravia.ui.notifications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.jalravia.R;
import za.co.jalravia.domains.ArrayOfNotificationEvents;
import za.co.jalravia.domains.NotificationEvent;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.ui.BaseActivity;
import za.co.jalravia.ui.adapters.ObjectArrayAdapter;
import za.co.jalravia.utils.JSONUtil;
import za.co.jalravia.utils.Views;

public class NotificationListWindow extends BaseActivity {

	public static final String BUNDLE_ARRAYOFNOTIFICATIONEVENTS_OBJ = "BUNDLE_ARRAYOFNOTIFICATIONEVENTS_OBJ";
	public static final String BUNDLE_VEHICLE_OBJ = "BUNDLE_VEHICLE_OBJ";

	/**
	 * Matched in onActivityResult to recognise results from the edit screen.
	 */
	private static final int REQUESTCODE_DO_EDIT = 0;

	public static final String EXTRA_VEHICLE_OBJ = "EXTRA_VEHICLE_OBJ";

	private ListView listView;
	private Vehicle vehicle;
	private List<ArrayOfNotificationEvents> listOfarrayOfEvents = new ArrayList<ArrayOfNotificationEvents>();
	private ObjectArrayAdapter<ArrayOfNotificationEvents, ViewGroup> listAdapter;
	private static final int DIALOG_ID_DISCLAIMER = 0;
	private static final String APPLICATION_GUID = "00000000-0000-0000-0000-000000000000";
	/**
	 * Pads slot positions to two digits, e.g. 3 becomes "03".
	 */
	private static final DecimalFormat deciFormat = new DecimalFormat("00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateNoWindowTitle(savedInstanceState);
		super.setContentView(R.layout.notification_list_window);
		((TextView)findViewById(R.id.general_title)).setText(R.string.notifications_list_title);
		listView = (ListView)findViewById(R.id.notification_list_listview);

		// Enables the long-press menu that onCreateContextMenu fills with delete.
		registerForContextMenu(listView);

		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The edit screen gets a serialized copy of this entry, so its edits come back
				// only through onActivityResult.
				Intent intent = prepareIntent(EditNotificationActivity.class)
						.putExtra(EditNotificationActivity.EXTRA_VEHICLE_ID_LONG, vehicle.id)
						.putExtra(EditNotificationActivity.EXTRA_ARRAY_OF_NOTIFICATION_EVENTS_OBJ, 
								listOfarrayOfEvents.get(position));
				startActivityForResult(intent, REQUESTCODE_DO_EDIT);
			}
		});

		// A restored, non-empty list makes onResume rebind instead of calling the service again.
		if (savedInstanceState != null)	{
			vehicle = (Vehicle) savedInstanceState.getSerializable(BUNDLE_VEHICLE_OBJ);
			listOfarrayOfEvents = (List<ArrayOfNotificationEvents>) savedInstanceState.getSerializable(BUNDLE_ARRAYOFNOTIFICATIONEVENTS_OBJ);
		} else {
			vehicle = (Vehicle)getIntent().getSerializableExtra(EXTRA_VEHICLE_OBJ);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)  {
		outState.putSerializable(BUNDLE_VEHICLE_OBJ, vehicle);
		outState.putSerializable(BUNDLE_ARRAYOFNOTIFICATIONEVENTS_OBJ, (Serializable )listOfarrayOfEvents);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Acceptance is stored per login token, so each login sees the disclaimer until it
		// accepts.
		if (super.getAppSettings().getNotificationDisclaimerAcceptance(getLoginAuthToken())) {
			// Loads only when empty. Returning from the edit screen or from recreation reuses the
			// list already held.
			if (listOfarrayOfEvents.isEmpty())
			{				
				new UiWebServiceTask(R.string.notifications_loading_lable) {
					@Override
					protected WebServiceResponse call(MobiService mobiService) {
						WebServiceResponse resp = null;
						WebServiceResponse loaded = null;
						int arrayIndex =0;
						// Notification slots are numbered from 1 to 12
						for (int i=0; i< 12; i++) {
							// This call takes the vehicle id as an int, while the post calls pass
							// it as a long.
							resp = mobiService.getCustomerVehicleNotifications(getLoginAuthToken(), (int)vehicle.id, i+1, APPLICATION_GUID);
							if ( resp.isSuccessful() ) {
								ArrayOfNotificationEvents aoes = new ArrayOfNotificationEvents();
								JSONUtil.marshal(resp.getJSONArrayResponse(), aoes);
								// Added after the slots read so far; a failed slot is left out.
								listOfarrayOfEvents.add(arrayIndex, aoes);
								arrayIndex ++;																
								loaded = resp;
							} 
						}
						// The last slot that loaded decides which onSuccess runs, so a failed last
						// slot doesn't hide the others; with none loaded, the last failure shows.
						return loaded != null ? loaded : resp;
					}

					@Override
					protected void onSuccess(JSONObject json) {
					}

					@Override
					protected void onSuccess(JSONArray json) {
						// Rebinds over the list that call() has just filled.
						bindList();
					}
				}.execute();
			}
			else {
				bindList();				
			}
		}
		else {
			showDialog(DIALOG_ID_DISCLAIMER);
		}
	}	

	private void bindList() {
		// A new adapter over the same list instance, so changes made to its events appear once
		// this runs.
		listAdapter = new ObjectArrayAdapter<ArrayOfNotificationEvents, ViewGroup>(
				this, 
				R.layout.notification_log_list_item, 
				listOfarrayOfEvents, 
				mapper);
		listView.setAdapter(listAdapter);
	}

	/**
	 * Builds a row from the first event's position and contacts, plus a comma-separated list of
	 * active event names. Example: active events "A" and "B" make sb ", A, B", and substring(2)
	 * gives "A, B".
	 */
	ObjectArrayAdapter.ObjectMapper<ArrayOfNotificationEvents, ViewGroup> mapper = new ObjectArrayAdapter.ObjectMapper<ArrayOfNotificationEvents, ViewGroup>(){

		@Override
		public void map(ViewGroup view, ArrayOfNotificationEvents aes) {
			NotificationEvent[] array = aes.events; 
			StringBuffer sb = new StringBuffer(140);  
			String eventNames = null;
			// An empty slot shows no event names, even if some of its events are flagged active.
			if (!TextUtils.isEmpty(array[0].email) || !TextUtils.isEmpty(array[0].cellNumber))
			{
				for (NotificationEvent ne :  array)
					if (ne.isActive)
						sb.append(", ").append(ne.name);
				// With no active events, eventNames stays null.
				if (sb.length() >0)
					eventNames = sb.substring(2);
			}

			if (TextUtils.isEmpty(array[0].cellNumber))
				view.findViewById(R.id.notification_log_list_item_mobilenumber_icon).setVisibility(View.GONE);
			else
				view.findViewById(R.id.notification_log_list_item_mobilenumber_icon).setVisibility(View.VISIBLE);

			if (TextUtils.isEmpty(array[0].email))
				view.findViewById(R.id.notification_log_list_item_email_icon).setVisibility(View.GONE);
			else
				view.findViewById(R.id.notification_log_list_item_email_icon).setVisibility(View.VISIBLE);

			Views.bind(view, R.id.notification_log_list_item_pos, deciFormat.format(array[0].position));
			Views.bind(view, R.id.notification_log_list_item_mobilenumber, array[0].cellNumber, true);
			Views.bind(view, R.id.notification_log_list_item_email, array[0].email, true);
			// The "Empty Slot" label shows only when the slot has neither contact.
			Views.bind(view, R.id.notification_log_list_item_empty, 
					TextUtils.isEmpty(array[0].email) && TextUtils.isEmpty(array[0].cellNumber) ? "Empty Slot" : null, true);
			Views.bind(view, R.id.notification_log_list_item_desc, eventNames, true);			
		};
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Reuses the about layout and replaces its text with the disclaimer notice.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater li = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View aboutView = li.inflate(R.layout.about, null);
		builder.setView(aboutView);


		final AlertDialog agree = builder.create();
		agree.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.accept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// If storing the acceptance fails, the screen closes. If it succeeds, the activity
				// restarts with the same intent so the new instance passes the check in onResume.
				if(!application.appSettings.setNotificationDisclaimerAcceptance(getLoginAuthToken())) {
					Toast.makeText(NotificationListWindow.this, R.string.unsuccessful, Toast.LENGTH_SHORT).show();
					finish();					
				}
				else {
					finish();
					startActivity(getIntent());
				}
			}
		});
		// Declining closes the list.
		agree.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.decline), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		TextView textView = (TextView) aboutView.findViewById(R.id.about_text);
		textView.setText(getString(R.string.disclaimer_notice));
		return agree;		 
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		ArrayOfNotificationEvents aoe = listOfarrayOfEvents.get(info.position);
		// Only slots with a contact get the delete item; an empty slot opens no menu.
		if (!TextUtils.isEmpty(aoe.events[0].email) || !TextUtils.isEmpty(aoe.events[0].cellNumber))
		{			
			menu.add(0, R.string.delete, 0, R.string.delete);
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}


	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		ArrayOfNotificationEvents array = listOfarrayOfEvents.get(info.position);
		switch (item.getItemId()) {
		// The menu item id is the string resource id set in onCreateContextMenu.
		case R.string.delete:
			deleteSelectedNotification(array);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Posts the slot's position and events with null cell number and e-mail. After a "d" reply of
	 * true, it clears the same event objects held in the list and rebinds, so the row shows as
	 * empty.
	 */
	private void deleteSelectedNotification(ArrayOfNotificationEvents array) {
		final NotificationEvent[] events = array.events;
		new UiWebServiceTask(R.string.deleting) {
			@Override
			protected WebServiceResponse call(MobiService mobiService) {
				return mobiService.postSetupCustomerVehicleNotification(getLoginAuthToken(), vehicle.id, 
						events[0].position,
						null,
						null,
						events,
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
					if (json.has("d") && json.getBoolean("d"))
					{
						hasFailed = false;
						for (NotificationEvent e : events)
						{
							// Clearing both contacts makes the mapper and onCreateContextMenu
							// treat the slot as empty.
							e.cellNumber = null ;
							e.email = null ;
							e.isActive = false;
						}				
						Toast.makeText(NotificationListWindow.this, R.string.successful, Toast.LENGTH_SHORT).show();
						bindList();
					}
				} catch (Exception e) { }
				
				if (hasFailed)					
					Toast.makeText(NotificationListWindow.this, R.string.unsuccessful, Toast.LENGTH_SHORT).show();

			}
		}.execute();		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data != null is needed because RESULTCODE_AOK equals RESULT_CANCELED, which a back press
		// also returns, without data.
		if (requestCode == REQUESTCODE_DO_EDIT && resultCode == EditNotificationActivity.RESULTCODE_AOK && data != null)	{
			Toast.makeText(this, R.string.successful, Toast.LENGTH_SHORT).show();
			ArrayOfNotificationEvents ae = (ArrayOfNotificationEvents) data.getSerializableExtra(EditNotificationActivity.EXTRA_ARRAY_OF_NOTIFICATION_EVENTS_OBJ);
			// positions are 1-based, list indices 0-based
			listOfarrayOfEvents.get(ae.events[0].position -1).events = ae.events;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
