/*
 * Shows one tracked vehicle's details and starts the windows that work with that vehicle: trip and
 * expense logs, adding an expense, the map, notifications and reports. The vehicle arrives as a
 * serialized intent extra, is drawn by bind, and is reloaded from the web service by
 * refreshVehicleDetails, which also runs after alias and odometer edits are saved. Trip and
 * expense logs share one start/end date dialog whose two rows live in datepickerData; its accept
 * button checks the range and sends a broadcast. The receiver registered in onResume catches that
 * broadcast and opens the matching list window with the range as extras. Any refresh or edit sets
 * a result code so the calling window can tell the vehicle changed.
 */
package za.co.jalravia.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.jalravia.R;
import za.co.jalravia.domains.ArrayOfVehicles;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.maps.MapWindow;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.services.RestClient;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.ui.adapters.ObjectArrayAdapter;
import za.co.jalravia.ui.logs.EditExpenseWindow;
import za.co.jalravia.ui.logs.ExpenseLogListWindow;
import za.co.jalravia.ui.logs.TripLogListWindow;
import za.co.jalravia.ui.notifications.NotificationListWindow;
import za.co.jalravia.utils.AppSettings;
import za.co.jalravia.utils.DateAndTimeFormat;
import za.co.jalravia.utils.JSONUtil;

public class VehicleDetailsWindow extends BaseActivity
{
    /**
     * Prints the speed with up to two decimals and no grouping separator, so 62.5 becomes "62.5
     * km/h" and 80 becomes "80 km/h".
     */
    private static NumberFormat SPEED_FORMAT = new DecimalFormat("##0.## km/h");
    
    /**
     * Prints the odometer as a whole number with no grouping separator, such as "123457 km". The
     * odometer edit dialog strips the " km" suffix from this output to prefill its field, so
     * changing the suffix here means changing that step too.
     */
    private static NumberFormat ODOMETER_FORMAT = new DecimalFormat("#######0 km");
    
    /**
     * Key for the serialized Vehicle read in onCreate and passed on to the child windows started
     * from here.
     */
    public static final String EXTRA_VEHICLE_OBJ = "EXTRA_VEHICLE_OBJ";
    
    /**
     * When true, onResume skips the first refresh and the back button opens the main window
     * instead of returning to the previous screen.
     */
    public static final String EXTRA_START_FROM_LOGIN_BOOL = "EXTRA_START_FROM_LOGIN_BOOL";

    /**
     * Set as this window's result after a successful refresh or edit.
     */
    public static final int ACTIVITY_RESULT_VEHICLE_EDITED = 3;
    
    public static final int INTENT_REQUESTCODE_MAP = 0;
    
    /**
     * DIALOG_ACTION_TRIPLOG and DIALOG_ACTION_EXPENSE_LOG are values stored under
     * DIALOG_BUNDLE_ACTION, not dialog ids. They tell the shared date dialog which list window its
     * accept button should open.
     */
    private static final int DIALOG_ACTION_TRIPLOG = 0;
    
    private static final int DIALOG_ACTION_EXPENSE_LOG = 1;
    
    /**
     * Dialog ids 2 to 6 must stay distinct from each other. The base class is asked for a dialog
     * first, and these are built only when it returns null.
     */
    private static final int DIALOG_ID_EXPENSE_LOG_STARTEND_DATE_PICKER = 2;
    
    private static final int DIALOG_ID_STARTDATE_SELECTOR = 3;
    
    private static final int DIALOG_ID_ENDDATE_SELECTOR = 4;
    
    /**
     * The alias and odometer dialog ids are named as actions, but they are passed straight to
     * showDialog as ids.
     */
    private static final int DIALOG_ACTION_EDIT_ALIAS = 5;
    
    private static final int DIALOG_ACTION_EDIT_ODO = 6;
    
    /**
     * Bundle keys used to keep the two picked Calendars across a configuration change. Both are
     * written together, or neither is.
     */
    private static final String SAVED_REPORT_DATE_PICKER_START_DATE = "SAVED_REPORT_DATE_PICKER_START_DATE";
    private static final String SAVED_REPORT_DATE_PICKER_END_DATE = "SAVED_REPORT_DATE_PICKER_END_DATE";
    
    /**
     * Pattern given to Android's DateFormat.format for each row: weekday, two-digit day, month
     * abbreviation and year.
     */
    private static final String DATETIME_PICKER_DATE_FORMAT = "EEE, dd MMM, yyyy";
    
    /**
     * Key for the action value that onPrepareDialog reads to pick the accept behaviour.
     */
    private static final String DIALOG_BUNDLE_ACTION = "DIALOG_BUNDLE_ACTION";
    
    /**
     * Key for the row index, 0 for start and 1 for end, that tells a date selector which Calendar
     * to edit.
     */
    private static final String DIALOG_BUNDLE_LISTITEMID_INT = "DIALOG_BUNDLE_LISTITEMID_INT";
    
    /**
     * The vehicle shown on screen. It is replaced by the object parsed in refreshVehicleDetails,
     * and its id is sent with every web service call.
     */
    private Vehicle vehicle = null;
    
    /**
     * Either empty or exactly two entries: index 0 holds the start label and Calendar, index 1 the
     * end. The Calendars are changed in place by the quick buttons and the date selectors.
     */
    private List<Pair<String, Calendar>> datepickerData = new ArrayList<Pair<String, Calendar>>(2);
    
    /**
     * Assigned only when the date dialog is built, so bindStartEndDatePickerList must not run
     * before that dialog exists.
     */
    private ListView datePickerListView;

    /**
     * Fills one row of the date list: the label goes in the label view and the Calendar, formatted
     * with DATETIME_PICKER_DATE_FORMAT, goes in the value view. A null pair or null part leaves
     * that view as it is.
     */
    private ObjectArrayAdapter.ObjectMapper<Pair<String, Calendar>, ViewGroup> startendDatePickerListMapper =
        new ObjectArrayAdapter.ObjectMapper<Pair<String, Calendar>, ViewGroup>()
		{
    		@Override
    		public void map(ViewGroup view, Pair<String, Calendar> data)
    		{
    			if(data != null)
    			{
    				if(data.first != null)
    				{
    					((TextView)view.findViewById(R.id.playback_dlg_list_item_label)).setText(data.first);
    				}

    				if(data.second != null)
    				{
    					((TextView)view.findViewById(R.id.playback_dlg_list_item_value)).setText(
    							DateFormat.format(DATETIME_PICKER_DATE_FORMAT,
    									data.second));
    				}
    			}
    		}
		};

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        
        super.onCreate(savedInstanceState);
        
        super.setContentView(R.layout.vehicledetailswindow);
        
        // Must be set before bind, which reads the GPS display setting from it.
        appSettings = new AppSettings(this);
        
        setWindowTitle(R.string.window_title_vehicle_details);
        
        // bind reads fields of this object directly, so the extra must hold a Vehicle.
        vehicle = (Vehicle)getIntent().getSerializableExtra(EXTRA_VEHICLE_OBJ);
        
        bind(vehicle);
    }

    @Override
    protected void onResume()
    {
        
        super.onResume();
        
        // The filter takes the two private actions sent by the date dialog's accept button.
        IntentFilter iFilter = new IntentFilter(BROADCAST_TRIPLOG_DATE_SELECTED);
        
        iFilter.addAction(BROADCAST_EXPENSELOG_DATE_SELECTED);
        
        // Registered here and unregistered in onPause, so log windows are opened only while this
        // window is in the foreground. The field keeps the receiver so onPause can remove the same
        // instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                
                if(intent.getAction().equals(BROADCAST_TRIPLOG_DATE_SELECTED))
                {
                    // A copy of the end is moved to the midnight after the chosen day, as the
                    // accept button did, so the row keeps the chosen day. The result is an
                    // exclusive end for the range.
                    Calendar realEnd = (Calendar)datepickerData.get(1).second.clone();
                    realEnd.add(Calendar.SECOND, 1);
                    realEnd.set(Calendar.HOUR_OF_DAY, 0);
                    realEnd.set(Calendar.MINUTE, 0);
                    realEnd.set(Calendar.SECOND, 0);
                    realEnd.set(Calendar.MILLISECOND, 0);
                    
                    // The start keeps its time of day, 00:00:00 when set by the defaults or the
                    // quick buttons.
                    Date startDate = datepickerData.get(0).second.getTime();
                    
                    Intent activityIntent = prepareIntent(TripLogListWindow.class)
                        .putExtra(EXTRA_VEHICLE_OBJ, vehicle)
                        .putExtra(TripLogListWindow.EXTRA_START_DATE, startDate)
                        .putExtra(TripLogListWindow.EXTRA_END_DATE, realEnd.getTime());
                    
                    startActivity(activityIntent);
                }
                else if(intent.getAction().equals(BROADCAST_EXPENSELOG_DATE_SELECTED))
                {
                    // The expense branch matches the trip branch and differs only in the window it
                    // opens.
                    Calendar realEnd = (Calendar)datepickerData.get(1).second.clone();
                    realEnd.add(Calendar.SECOND, 1);
                    realEnd.set(Calendar.HOUR_OF_DAY, 0);
                    realEnd.set(Calendar.MINUTE, 0);
                    realEnd.set(Calendar.SECOND, 0);
                    realEnd.set(Calendar.MILLISECOND, 0);
                    
                    Date startDate = datepickerData.get(0).second.getTime();
                    
                    Intent activityIntent = prepareIntent(ExpenseLogListWindow.class)
                        .putExtra(EXTRA_VEHICLE_OBJ, vehicle)
                        .putExtra(ExpenseLogListWindow.EXTRA_START_DATE, startDate)
                        .putExtra(ExpenseLogListWindow.EXTRA_END_DATE, realEnd.getTime());
                    
                    startActivity(activityIntent);
                }
            }
        }, iFilter);
        
        // When the window was opened straight after login, the first refresh is skipped and the
        // passed vehicle is shown as given. Later resumes keep skipping it because the intent is
        // unchanged, and onRestart refreshes instead.
        if(getIntent().getBooleanExtra(EXTRA_START_FROM_LOGIN_BOOL, false) == false)
        {
            refreshVehicleDetails();
        }
    }
    
    @Override
    protected void onRestart()
    {
        
        super.onRestart();
        
        // Refreshes each time the window comes back from being stopped, for example after
        // returning from a child window.
        refreshVehicleDetails();
    }
    
    @Override
    protected void onPause()
    {
        
        super.onPause();
        
        // Guards the case where onPause runs before any receiver has been registered.
        if(broadcastReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        
        /* NB: Restoration of dates must occur before 'super.onRestore*' is called. */
        
        Calendar start = (Calendar)savedInstanceState.getSerializable(SAVED_REPORT_DATE_PICKER_START_DATE);
        Calendar end = (Calendar)savedInstanceState.getSerializable(SAVED_REPORT_DATE_PICKER_END_DATE);
        
        // Replaces the list outright, so a saved range survives only if both Calendars were saved.
        datepickerData = new ArrayList<Pair<String, Calendar>>(2);
        // Without saved dates the list stays empty so that onPrepareDialog fills in defaults
        if(start != null && end != null)
        {
            datepickerData.add(0, new Pair<String, Calendar>(getText(R.string.start_date).toString(), start));
            datepickerData.add(1, new Pair<String, Calendar>(getText(R.string.end_date).toString(), end));
        }
        
        // The base call restores managed dialogs, which runs onCreateDialog and onPrepareDialog.
        // Both read datepickerData, so the list must be filled before this call.
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        
        if(outState == null)
        {
            // A null bundle gets a fresh one so the puts below cannot fail.
            outState = new Bundle();
        }
        
        // Because the list holds either no entries or two, checking for empty is enough before
        // reading indexes 0 and 1.
        if(datepickerData != null && datepickerData.isEmpty() == false)
        {
            outState.putSerializable(SAVED_REPORT_DATE_PICKER_START_DATE, datepickerData.get(0).second);
            outState.putSerializable(SAVED_REPORT_DATE_PICKER_END_DATE, datepickerData.get(1).second);
        }
        
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item id 0 is the refresh entry. The logout entry uses its string resource id as its item
        // id, and onOptionsItemSelected matches on these two values.
        menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, R.string.menu_vehicles_refresh)
            .setIcon(R.drawable.ic_menu_refresh);
        
        menu.add(Menu.NONE, R.string.menu_logout_label, Menu.NONE,
                R.string.menu_logout_label).setIcon(R.drawable.ic_lock_power_off);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        
        if(item.getItemId() == MENU_ITEM_REFRESH)
        {
            refreshVehicleDetails();
        }
        else if(item.getItemId() == R.string.menu_logout_label)
        {
            super.doLogout();
        }
        
        // Both handled items still pass on to the base class, which sees every selection.
        return super.onOptionsItemSelected(item);
    }
    
    public void onTripLogClick(View v)
    {        
        
    	// Only the action is sent. The same dialog id serves both logs, and onPrepareDialog sets
    	// the accept listener from this value.
    	Bundle bundle = new Bundle(1);
        bundle.putInt(DIALOG_BUNDLE_ACTION, DIALOG_ACTION_TRIPLOG);
        
        super.showDialog(DIALOG_ID_EXPENSE_LOG_STARTEND_DATE_PICKER, bundle);
    }
    
    public void onExpenseLogClick(View v)
    {
    	
    	Bundle bundle = new Bundle(1);
        bundle.putInt(DIALOG_BUNDLE_ACTION, DIALOG_ACTION_EXPENSE_LOG);
        
        super.showDialog(DIALOG_ID_EXPENSE_LOG_STARTEND_DATE_PICKER, bundle);
    }
    
    public void onAddExpenseClicked(View v)
    {
    	// The expense editor gets the current vehicle under the same extra key this window reads.
    	Intent intent = super.prepareIntent(EditExpenseWindow.class)
		.putExtra(EXTRA_VEHICLE_OBJ, vehicle);
    	
    	startActivity(intent);
    }
    
    public void onMapClicked(View v)
    {
        // With no connection nothing happens and no message is shown.
        if(RestClient.checkIfInternetConnection())
        {
            Intent intent = super.prepareIntent(MapWindow.class)
                .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(MapWindow.INTENT_XTRAS_VEHICLES_LIST, (Serializable)Collections.singletonList(vehicle))
                .putExtra(MapWindow.INTENT_XTRA_FIND_BOOLEAN, false);
            
            // Request code 1 is the one onActivityResult checks for map results.
            startActivityForResult(intent, 1);
        }
    }
    
    public void onFindClicked(View v)
    {
        
        Intent intent = prepareIntent(MapWindow.class)
            .putExtra(MapWindow.INTENT_XTRA_FIND_BOOLEAN, true)
            .putExtra(MapWindow.INTENT_XTRAS_VEHICLES_LIST, (Serializable)Collections.singletonList(vehicle));
        
        // Unlike onMapClicked, this does not check for a connection and is not started for a
        // result, so no map result comes back here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }
    
    public void onNotificationsClicked(View v)
    {
    	Intent intent = prepareIntent(NotificationListWindow.class)
		.putExtra(EXTRA_VEHICLE_OBJ, vehicle);
    	
    	startActivity(intent);
    }
    
    public void onRequestReportClick(View v)
    {
    	// The reports window takes the vehicle under a different key from the other child windows.
    	Intent intent = prepareIntent(ReportsListWindow.class)
		.putExtra(ReportsListWindow.EXTRA_VEHICLE_SERIALIZABLE, vehicle);
    	
    	startActivity(intent);
    }
    
    public void onEditAliasClicked(View v)
    {
        // These dialogs get no bundle. Their content is set when they are first built in
        // onCreateDialog.
        super.showDialog(DIALOG_ACTION_EDIT_ALIAS);
    }
    
    public void onEditOdoClicked(View v)
    {
        super.showDialog(DIALOG_ACTION_EDIT_ODO);
    }
    
    private void refreshVehicleDetails()
    {
        
        // UiWebServiceTask runs call with a MobiService and passes the JSON reply to the onSuccess
        // overload that matches its shape, object or array.
        new UiWebServiceTask(R.string.vehicledetails_progressbar_details)
        {
            @Override
            protected WebServiceResponse call(MobiService mobiService)
            {
                // Uses the id of the vehicle held now, which is the last one parsed or the one
                // passed in the intent.
                return mobiService.getVehicleDetail(getLoginAuthToken(), vehicle.id);
            }

            @Override
            protected void onSuccess(JSONObject json)
            {
                
                try
                {
                    // A fresh object is filled from the JSON, so fields missing from the reply
                    // keep the Vehicle defaults rather than old values. It replaces the vehicle
                    // held only once it is shown.
                    Vehicle refreshed = new Vehicle();
                    JSONUtil.marshal(json, refreshed);
                    
                    bind(refreshed);
                    vehicle = refreshed;
                    // Marks the result each time fresh data arrives, even if nothing changed.
                    setResult(ACTIVITY_RESULT_VEHICLE_EDITED);
                }
                catch(Exception e)
                {
                    displayError(R.string.ws_request_failed);
                }
            }

            @Override
            protected void onSuccess(JSONArray json)
            {
                ArrayOfVehicles av = new ArrayOfVehicles();
                JSONUtil.marshal(json, av);
                
                // Takes only the first vehicle in the array reply.
                vehicle = av.vehicles[0];
                bind(vehicle);
                setResult(ACTIVITY_RESULT_VEHICLE_EDITED);
            }
        }
        .execute();
    }
    
    /**
     * Writes every detail view from the given object. The parameter hides the field of the same
     * name. The alias is trimmed and its newlines become spaces so it fits on one line. The
     * location gets the GPS coordinates on a second line only when the setting is on. Speed,
     * odometer and last update time go through their formatters.
     */
    private void bind(Vehicle vehicle)
    {
        
        ((ImageView)findViewById(R.id.vehicle_details_status_icon)).setImageResource(
                vehicle.getCurrentStatus().getStatusIconId());
        
        ((TextView)findViewById(R.id.vehicle_details_registration)).
            setText(vehicle.registrationNumber);
        
        ((TextView)findViewById(R.id.vehicle_details_alias)).
            setText(vehicle.alias.trim().replace('\n', ' '));
        
        ((TextView)findViewById(R.id.vehicle_details_location)).setText(vehicle.location +
                (this.appSettings.getShowGps() ? "\n" + vehicle.getGPSCoords() : ""));
        
        ((TextView)findViewById(R.id.vehicle_details_speed)).setText(
                SPEED_FORMAT.format(vehicle.getCurrentStatus().getSpeed()));
        
        ((TextView)findViewById(R.id.vehicle_details_status)).setText(
                vehicle.getCurrentStatus().getStatusString());
        
        ((TextView)findViewById(R.id.vehicle_details_odometer)).setText(
                ODOMETER_FORMAT.format(vehicle.odometer));
        
        ((TextView)findViewById(R.id.vehicle_details_last_updated)).setText(
                new DateAndTimeFormat(this).dateAndTime(vehicle.rtcDateTime));
    }
    
    /**
     * Sends the new alias and, on either reply shape, updates only the alias label. The vehicle
     * field is left as it was, and the label is not trimmed again because the dialog already did
     * that.
     */
    private void editVehicleAlias(final String newAlias)
    {
        
        new UiWebServiceTask(R.string.vehicledetails_updating_alias)
        {
            @Override
            protected WebServiceResponse call(MobiService mobiService)
            {
                return mobiService.updateVehicleAlias(getLoginAuthToken(), vehicle.id, newAlias);
            }

            @Override
            protected void onSuccess(JSONObject json)
            {
                ((TextView)findViewById(R.id.vehicle_details_alias)).setText(newAlias);
                setResult(ACTIVITY_RESULT_VEHICLE_EDITED);
            }

            @Override
            protected void onSuccess(JSONArray json)
            {
                ((TextView)findViewById(R.id.vehicle_details_alias)).setText(newAlias);
                setResult(ACTIVITY_RESULT_VEHICLE_EDITED);
            }
        }
        .execute();
    }
    
    /**
     * Sends the new odometer value and, on success, shows it with ODOMETER_FORMAT. The vehicle
     * field is left as it was.
     */
    private void editVehicleOdo(final int newOdo)
    {
        
        new UiWebServiceTask(R.string.vehicledetails_updating_odo)
        {
            @Override
            protected WebServiceResponse call(MobiService mobiService)
            {
                return mobiService.updateVehicleOdo(getLoginAuthToken(), vehicle.id,
                        newOdo);
            }

            @Override
            protected void onSuccess(JSONObject json)
            {
                ((TextView)findViewById(R.id.vehicle_details_odometer)).setText(
                                ODOMETER_FORMAT.format(newOdo));
                setResult(ACTIVITY_RESULT_VEHICLE_EDITED);
            }

            @Override
            protected void onSuccess(JSONArray json)
            {
                ((TextView)findViewById(R.id.vehicle_details_odometer)).setText(
                                ODOMETER_FORMAT.format(newOdo));
                setResult(ACTIVITY_RESULT_VEHICLE_EDITED);
            }
        }
        .execute();
    }
    
    @Override
    public void onBackPressed()
    {
        
        // When opened from login, back opens the main window and closes this one, so it does not
        // return to the login screen.
        if(getIntent().getBooleanExtra(EXTRA_START_FROM_LOGIN_BOOL, false))
        {
            startActivity(getMainWindowActivityClass());
            VehicleDetailsWindow.this.finish();
        }
        else
        {
            super.onBackPressed();
        }
    }
   
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        
        // Only results from the map started in onMapClicked are handled here. Any other request
        // code goes to the base class.
        if(requestCode == 1)
        {
            // Code 99 comes with an error message extra that is shown. Code 101 reloads the
            // vehicle. Other codes are ignored.
            if(resultCode == 99)
            {
                displayError(data.getStringExtra(MapWindow.BROADCAST_INTENT_EXTRA_MAP_ERRMSG_STRING));
            }
            else if(resultCode == 101)
            {
                refreshVehicleDetails();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int dialogId, Bundle bundle)
    {
        
        Log.d("Tracker", "VehicleDetailsWindow::onCreateDialog() {id=" + dialogId + "}");
        
        // The base class gets the first chance at every id, and this window's dialogs are built
        // only when it returns null.
        Dialog dialog = super.onCreateDialog(dialogId, bundle);
        
        if(dialog == null)
        {
            // Managed dialogs are built once per id and then reused. This prefill therefore
            // happens only on the first show, and later shows keep whatever the field last held.
            if(dialogId == DIALOG_ACTION_EDIT_ALIAS)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.vehicledetails_edit_alias_title);
                builder.setMessage(R.string.vehicledetails_edit_alias_description);

                final EditText aliasView = new EditText(this);
                aliasView.setText(((TextView)findViewById(R.id.vehicle_details_alias)).getText());
                
                builder.setView(aliasView);
                builder.setPositiveButton(R.string.vehicle_details_dialog_done, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Trimmed and made single-line the same way bind shows the alias, so the
                        // label and the saved value match.
                        String value = aliasView.getText().toString().trim().replace('\n', ' ');
                        editVehicleAlias(value);
                    }
                });

                builder.setNegativeButton(R.string.vehicle_details_dialog_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Cancel just closes the dialog. No request is sent.
                        dialog.cancel();
                    }
                });
                
                dialog = builder.create();
            }
            else if(dialogId == DIALOG_ACTION_EDIT_ODO)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.vehicledetails_edit_odo_title);
                builder.setMessage(R.string.vehicledetails_edit_odo_description);

                final EditText odoView = new EditText(this);
                // The number input type keeps the text to digits for Integer.parseInt.
                odoView.setInputType(InputType.TYPE_CLASS_NUMBER);
                odoView.setImeOptions(4096);
                // Removes the suffix added by ODOMETER_FORMAT, so "123457 km" prefills as
                // "123457".
                odoView.setText(((TextView)findViewById(R.id.vehicle_details_odometer)).
                        getText().toString().replace(" km", ""));
                
                builder.setView(odoView);
                builder.setPositiveButton(R.string.vehicle_details_dialog_done, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String value = odoView.getText().toString();
                        // The typed text is parsed to an int and sent as the new reading; an empty
                        // or too long one sends nothing and asks for the reading again.
                        try
                        {
                            editVehicleOdo(Integer.parseInt(value));
                        }
                        catch(NumberFormatException e)
                        {
                            displayError(R.string.vehicledetails_edit_odo_description);
                        }
                    }
                });

                builder.setNegativeButton(R.string.vehicle_details_dialog_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                });
                
                dialog = builder.create();
            }
            else if(dialogId == DIALOG_ID_EXPENSE_LOG_STARTEND_DATE_PICKER)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	
                // Get the layout inflater
                LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent because AlertDialog.Builder.setView places it in the
                // dialog.
                View layout = inflater.inflate(R.layout.datetime_picker_dialog_layout, null);
                datePickerListView = (ListView)layout.findViewById(R.id.datetime_picker_dlg_listview);
                
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                builder.setView(layout);
                
                // Row 0 opens the start selector and row 1 the end selector. Each passes its own
                // row index, and no other positions exist.
                datePickerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id)
					{
						Bundle bundle = new Bundle();
						if(position == 0)
						{
							bundle.putInt(DIALOG_BUNDLE_LISTITEMID_INT, position);
							showDialog(DIALOG_ID_STARTDATE_SELECTOR, bundle);
						}
						else if(position == 1)
						{
							bundle.putInt(DIALOG_BUNDLE_LISTITEMID_INT, position);
							showDialog(DIALOG_ID_ENDDATE_SELECTOR, bundle);
						}
					}
				});
                
                // The quick buttons set a whole range and redraw the list. Each reuses the
                // existing end Calendar and a clone of it for the start, then puts new pairs into
                // datepickerData with the old labels.
                layout.findViewById(R.id.playback_dlg_today_btn).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        
                        Pair<String, Calendar> startData = (Pair<String, Calendar>)datePickerListView.getItemAtPosition(0);
                        Pair<String, Calendar> endData = (Pair<String, Calendar>)datePickerListView.getItemAtPosition(1);
                        
                        // The end Calendar object is changed in place to today at 23:59:59.
                        Calendar today = endData.second;
                        
                        today.setTimeInMillis(System.currentTimeMillis());
                        today.set(Calendar.HOUR_OF_DAY, 23);
                        today.set(Calendar.MINUTE, 59);
                        today.set(Calendar.SECOND, 59);
                        
                        // Cloning after the end is set gives today at 00:00:00, so the range
                        // covers just today. The accept step turns this into one day.
                        Calendar start = (Calendar)today.clone();
                        start.set(Calendar.HOUR_OF_DAY, 0);
                        start.set(Calendar.MINUTE, 0);
                        start.set(Calendar.SECOND, 0);
                        
                        datepickerData.set(0, new Pair<String, Calendar>(startData.first, start));
                        datepickerData.set(1, new Pair<String, Calendar>(endData.first, today));
                        // A new adapter is built over datepickerData so the rows show the changed
                        // Calendars.
                        bindStartEndDatePickerList();
                    }
                });
                
                layout.findViewById(R.id.playback_dlg_yesterday_btn).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        
                        Pair<String, Calendar> startData = (Pair<String, Calendar>)datePickerListView.getItemAtPosition(0);
                        Pair<String, Calendar> endData = (Pair<String, Calendar>)datePickerListView.getItemAtPosition(1);
                        
                        Calendar today = endData.second;
                        
                        today.setTimeInMillis(System.currentTimeMillis());
                        today.set(Calendar.HOUR_OF_DAY, 23);
                        today.set(Calendar.MINUTE, 59);
                        today.set(Calendar.SECOND, 59);
                        
                        Calendar start = (Calendar)today.clone();
                        // Going back one day before zeroing the time gives yesterday 00:00:00 to
                        // today 23:59:59, which the accept step counts as two days.
                        start.add(Calendar.DAY_OF_MONTH, -1);
                        start.set(Calendar.HOUR_OF_DAY, 0);
                        start.set(Calendar.MINUTE, 0);
                        start.set(Calendar.SECOND, 0);
                        
                        datepickerData.set(0, new Pair<String, Calendar>(startData.first, start));
                        datepickerData.set(1, new Pair<String, Calendar>(endData.first, today));
                        bindStartEndDatePickerList();
                    }
                });
                
                layout.findViewById(R.id.playback_dlg_7days_btn).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        
                        Pair<String, Calendar> startData = (Pair<String, Calendar>)datePickerListView.getItemAtPosition(0);
                        Pair<String, Calendar> endData = (Pair<String, Calendar>)datePickerListView.getItemAtPosition(1);
                        
                        Calendar today = endData.second;
                        
                        today.setTimeInMillis(System.currentTimeMillis());
                        today.set(Calendar.HOUR_OF_DAY, 23);
                        today.set(Calendar.MINUTE, 59);
                        today.set(Calendar.SECOND, 59);
                        
                        Calendar start = (Calendar)today.clone();
                        // Seven days back gives a start at 00:00:00 one week ago and an end today
                        // at 23:59:59, which the accept step counts as eight days.
                        start.add(Calendar.DAY_OF_MONTH, -7);
                        start.set(Calendar.HOUR_OF_DAY, 0);
                        start.set(Calendar.MINUTE, 0);
                        start.set(Calendar.SECOND, 0);
                        
                        datepickerData.set(0, new Pair<String, Calendar>(startData.first, start));
                        datepickerData.set(1, new Pair<String, Calendar>(endData.first, today));
                        bindStartEndDatePickerList();
                    }
                });
                
                AlertDialog dlg = builder.create();
                dlg.setTitle(R.string.select_start_end_date);
                
                // A positive button must exist when the dialog is built so that onPrepareDialog
                // can give it a new listener each time it is shown.
                dlg.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.accept),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            	//Replaced in onPrepareDialog() according to the requested action
                            }
                        });
                
                // The empty listener still closes the dialog, because AlertDialog buttons dismiss
                // it after their listener runs.
                dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.close),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                
                dialog = dlg;
            }
            else if(DIALOG_ID_STARTDATE_SELECTOR == dialogId)
            {
            	// The row index is taken once, when this dialog is first built. The start selector
            	// is only ever shown with index 0, so the captured value stays right when the
            	// dialog is reused.
            	final int listItemId = bundle.getInt(DIALOG_BUNDLE_LISTITEMID_INT);
            	// The picker opens on this Calendar's date. onPrepareDialog moves it to the
            	// current value on each later show.
            	Calendar cal = datepickerData.get(listItemId).second;

            	dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
            	{
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						if(datepickerData != null)
						{
							Calendar cal = datepickerData.get(listItemId).second;
							// Only year, month and day change, so the time of day is kept:
							// 00:00:00 for a default start and 23:59:59 for a default end.
							cal.set(Calendar.YEAR, year);
							cal.set(Calendar.MONTH, monthOfYear);
							cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							bindStartEndDatePickerList();
						}
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
            else if(DIALOG_ID_ENDDATE_SELECTOR == dialogId)
            {
            	// The end selector works like the start one, with the index fixed at 1 by the row
            	// click handler.
            	final int listItemId = bundle.getInt(DIALOG_BUNDLE_LISTITEMID_INT);
            	Calendar cal = datepickerData.get(listItemId).second;
            	
            	dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
            	{
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						Calendar cal = datepickerData.get(listItemId).second;
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						bindStartEndDatePickerList();
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, Bundle args)
    {
        
        Log.d("Tracker", "VehicleDetailsWindow::onPrepareDialog() {id=" + id + "}");
        
        if(DIALOG_ID_EXPENSE_LOG_STARTEND_DATE_PICKER == id)
        {
        	// On first use, or after a restore with no saved dates, the range defaults to today at
        	// 23:59:59 and a start seven days earlier at 00:00:00.
        	if(datepickerData.isEmpty())
        	{
        		Calendar end = Calendar.getInstance(TimeZone.getDefault());
        		end.set(Calendar.HOUR_OF_DAY, 23);
        		end.set(Calendar.MINUTE, 59);
        		end.set(Calendar.SECOND, 59);
        		
        		Calendar start = (Calendar)end.clone();
        		start.add(Calendar.DAY_OF_MONTH, -7);
        		start.set(Calendar.HOUR_OF_DAY, 0);
        		start.set(Calendar.MINUTE, 0);
        		start.set(Calendar.SECOND, 0);
        		
        		datepickerData.clear();
        		datepickerData.add(new Pair<String, Calendar>(this.getText(R.string.start_date).toString(), start));
        		datepickerData.add(new Pair<String, Calendar>(this.getText(R.string.end_date).toString(), end));
        	}

        	// The list is rebuilt on every show so it reflects dates changed since the dialog was
        	// last open.
        	bindStartEndDatePickerList();
        	
        	// Both log buttons share one dialog id, so the accept listener must be set again on
        	// every show to match the action of the button that opened it.
        	int action = args.getInt(DIALOG_BUNDLE_ACTION);
        	AlertDialog dlg = (AlertDialog)dialog;
        	if(action == DIALOG_ACTION_TRIPLOG)
        	{
        		dlg.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.accept),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) 
                            {
                            	// A copy of the end Calendar is moved to the midnight after the
                            	// chosen day. For example, 23:59:59 plus one second gives 00:00:00
                            	// of the next day, and the time is then zeroed. The range becomes
                            	// start-inclusive and end-exclusive.
                            	Calendar realEnd = (Calendar)datepickerData.get(1).second.clone();
                            	realEnd.add(Calendar.SECOND, 1);
                            	realEnd.set(Calendar.HOUR_OF_DAY, 0);
                            	realEnd.set(Calendar.MINUTE, 0);
                            	realEnd.set(Calendar.SECOND, 0);
                            	realEnd.set(Calendar.MILLISECOND, 0);
                            	
                            	// The range is limited to 31 days. With a start at 00:00 and an
                            	// end of 23:59:59 thirty days later, realEnd is 31 days after the
                            	// start and passes. One more day gives 32 and fails.
                            	String err = validateDateRange(datepickerData.get(0).second,
                            			realEnd, 31);

                            	if(err == null)
                            	{
                            		// The broadcast carries no data. The receiver reads both dates
                            		// from datepickerData, and it acts only while this window is
                            		// resumed.
                            		LocalBroadcastManager.getInstance(VehicleDetailsWindow.this).sendBroadcast(new Intent(BROADCAST_TRIPLOG_DATE_SELECTED));
                            	}
                            	else
                            	{
                            		// The date dialog is dismissed by the button either way, so
                            		// the user opens it again to fix the range.
                            		displayError(err);
                            	}
                            }
                        });
        	}
        	else if(action == DIALOG_ACTION_EXPENSE_LOG)
        	{
        		// Same steps as the trip log, except that success sends the expense log broadcast.
        		dlg.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.accept),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) 
                            {
                            	Calendar realEnd = (Calendar)datepickerData.get(1).second.clone();
                            	realEnd.add(Calendar.SECOND, 1);
                            	realEnd.set(Calendar.HOUR_OF_DAY, 0);
                            	realEnd.set(Calendar.MINUTE, 0);
                            	realEnd.set(Calendar.SECOND, 0);
                            	realEnd.set(Calendar.MILLISECOND, 0);
                            	
                            	String err = validateDateRange(datepickerData.get(0).second,
                            			realEnd, 31);

                            	if(err == null)
                            	{
                            		LocalBroadcastManager.getInstance(VehicleDetailsWindow.this).sendBroadcast(new Intent(BROADCAST_EXPENSELOG_DATE_SELECTED));
                            	}
                            	else
                            	{
                            		displayError(err);
                            	}
                            }
                        });
        	}
        	
        }
        else if(DIALOG_ID_STARTDATE_SELECTOR == id || DIALOG_ID_ENDDATE_SELECTOR == id)
        {
        	// The index given with the click matches the selector, 0 for start and 1 for end. The
        	// picker is moved to that Calendar's date because the dialog itself is reused.
        	int itemId = args.getInt(DIALOG_BUNDLE_LISTITEMID_INT);
        	
        	Calendar cal = datepickerData.get(itemId).second;
        	
        	((DatePickerDialog)dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
        else
        {
        	// Ids not handled here, including the alias and odometer dialogs, fall through to the
        	// base class.
        	super.onPrepareDialog(id, dialog, args);
        }
    }
    
    /**
     * Builds a fresh adapter over the shared list with the row mapper. Calls come only from the
     * date dialog's own handlers or onPrepareDialog, after datePickerListView has been set.
     */
    private void bindStartEndDatePickerList()
    {
		datePickerListView.setAdapter(new ObjectArrayAdapter<Pair<String, Calendar>, ViewGroup>(VehicleDetailsWindow.this,
					R.layout.datetime_picker_dlg_list_item, datepickerData, startendDatePickerListMapper));
    }
    
    /**
     * Action strings sent by the accept button and matched by the receiver registered in onResume.
     */
    private static final String BROADCAST_TRIPLOG_DATE_SELECTED =
		"BROADCAST_TRIPLOG_DATE_SELECTED";
    
    private static final String BROADCAST_EXPENSELOG_DATE_SELECTED =
		"BROADCAST_EXPENSELOG_DATE_SELECTED";
    
    /**
     * Holds the receiver registered in onResume so onPause can unregister the same instance.
     */
    private BroadcastReceiver broadcastReceiver;

	/**
	 * Returns null when the range is valid, otherwise a message for displayError. Both Calendars
	 * lose their milliseconds in place first, so the caller's objects are changed.
	 */
	private static final String validateDateRange(Calendar start, Calendar end, int maxDays)
	{
		start.set(Calendar.MILLISECOND, 0);
		end.set(Calendar.MILLISECOND, 0);

		// The difference is divided by the number of milliseconds in a day and truncated toward
		// zero. A gap of 23 hours therefore counts as 0 days, and 8 full days count as 8.
		long daysApart = (end.getTimeInMillis() - start.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;

		// Zero or fewer whole days is reported as the start being after the end. With the
		// exclusive end, a single chosen day gives 1 and passes, while an end day before the start
		// day gives 0 or less.
		return ((daysApart <= 0) ? "The Start date cannot be after the End date" :
				(daysApart > maxDays) ? "The date range exceeded " + maxDays + " days" : null);
	}
}
