/*
 * Activity form for adding, editing or deleting one vehicle logbook expense. It takes the expense
 * from the repository cache, saved state or a fresh default, binds it into the field table, and
 * sends it to the web service on submit. Quantity, cost and total are linked: when one of them
 * loses focus after typing, calcQueue records it and getItemToChange recomputes whichever of the
 * three was not among the last two edited. The chosen date stays in calendar and the type in
 * selectedExpenseTypeId until commit copies every field into expense. A successful create, update
 * or delete posts a local broadcast, whose receiver returns the expense with a matching result
 * code and finishes.
 */
package za.co.jalravia.ui.logs;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.jalravia.R;
import za.co.jalravia.domains.DomainRepository;
import za.co.jalravia.domains.ExpenseType;
import za.co.jalravia.domains.LogBookExpense;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.ui.BaseActivity;
import za.co.jalravia.utils.AppSettings;
import za.co.jalravia.utils.Views;

public class EditExpenseWindow extends BaseActivity {

	// /////////////////////////////////////////////////////////////////////
	// Constants
	// /////////////////////////////////////////////////////////////////////

	private static final String BUNDLE_EXPENSE_OBJECT = "BUNDLE_EXPENSE_OBJECT";

	/**
	 * Intent extra key under which the caller passes the Vehicle; a new expense takes the
	 * vehicle's id and rtcDateTime from it.
	 */
	public static final String EXTRA_VEHICLE_OBJ = "EXTRA_VEHICLE_OBJ";

	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the date picker.
	 */
	private static final int DATE_CHOOSER_DIALOG_ID = 1;

	// /////////////////////////////////////////////////////////////////////
	// Helper objects
	private static final String BROADCAST_INTENT_SAVE_AOK 		= "BROADCAST_INTENT_SAVE_AOK";
	/**
	 * Local broadcast actions posted after a successful save, create or delete; the single
	 * receiver registered in onPostCreate handles all three.
	 */
	private static final String BROADCAST_INTENT_CREATE_AOK 	= "BROADCAST_INTENT_CREATE_AOK";
	private static final String BROADCAST_INTENT_DELETE_AOK 	= "BROADCAST_INTENT_DELETE_AOK";
	/**
	 * Pattern for android.text.format.DateFormat: full weekday name, two-digit day, full month
	 * name and four-digit year, shown on the date button.
	 */
	private static final String DATE_FORMAT 					= "EEEEE, dd MMMM, yyyy";

	/**
	 * Shared by every instance; onCreate fixes it to exactly two fraction digits, so with US
	 * grouping 1234.5 shows as "1,234.50". Display and parsing both use it, so bound text parses
	 * back to the same value.
	 */
	private static final NumberFormat decimalformat = NumberFormat.getNumberInstance(Locale.US);
	/**
	 * Only used to call format(pattern, date) for the date button.
	 */
	private static final DateFormat dateFormat = new DateFormat();

	// /////////////////////////////////////////////////////////////////////
	// Widgets
	// /////////////////////////////////////////////////////////////////////

	private BroadcastReceiver broadcastReceiver;

	/**
	 * Container handed to Views.bind, so field updates are looked up inside the form table.
	 */
	private TableLayout table;
	private Button dateButton;

	// /////////////////////////////////////////////////////////////////////
	// Local objects
	// /////////////////////////////////////////////////////////////////////

	private Vehicle vehicle;
	/**
	 * Holds the chosen expense date until commit or onSaveInstanceState copies it into expense;
	 * the picker changes only its day, keeping the time of day.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * The expense being edited, changed in place by the listeners and commit, then returned to the
	 * caller in the result intent.
	 */
	private LogBookExpense expense;
	
	/**
	 * Loaded from AppSettings in onCreate; stays null if that load throws, and the lookup helpers
	 * below check for null and empty.
	 */
	private ExpenseType[] expenseTypes;

	/**
	 * Currently chosen type id; 0 means none chosen, which bindForm replaces with the first loaded
	 * type for a new expense. commit copies it into expense.
	 */
	private int selectedExpenseTypeId = 0;

	private boolean	enteredQuantity 	= false,
					enteredCost 		= false,
					enteredTotal 		= false,
					calculatingExpenses = false;
	
	/**
	 * The most recently edited of quantity, cost and total, oldest first, never more than two;
	 * getItemToChange recomputes the fields not named here.
	 */
	private LinkedList<String> calcQueue = new LinkedList<String>();

	// /////////////////////////////////////////////////////////////////////
	// Event handlers
	// /////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateNoWindowTitle(savedInstanceState);
		// The layout must be set before any findViewById call below.
		super.setContentView(R.layout.expense_log_edit_window);

		// An expense to edit arrives through the repository cache keyed by this class; null here
		// means a new expense unless saved state supplies one.
		expense = (LogBookExpense) DomainRepository.getInstance().popCache(EditExpenseWindow.class);
		vehicle = (Vehicle) getIntent().getSerializableExtra(EXTRA_VEHICLE_OBJ);

		table 		= (TableLayout) findViewById(R.id.edit_expense_table);
		dateButton 	= (Button)findViewById(R.id.edit_expense_date_button);

		try{
			// Any failure reading the settings is swallowed and expenseTypes stays null.
			this.expenseTypes = new AppSettings(this).getExpenseTypes().expenseTypes;
		}catch(Exception e){
		}

		// Saved state wins over the cached expense, so values already written into expense before
		// a restart are kept.
		if (savedInstanceState != null) {
			expense = (LogBookExpense) savedInstanceState.get(BUNDLE_EXPENSE_OBJECT);
		}

		// Set on every create because the formatter is static and shared; two fixed decimals for
		// both display and parse.
		decimalformat.setMaximumFractionDigits(2);
		decimalformat.setMinimumFractionDigits(2);

		// New expense: linked to the passed vehicle, odometer 0 (shown blank by bindForm), dated
		// from a copy of the vehicle's rtcDateTime.
		if (expense == null) {
			expense = new LogBookExpense();
			expense.vehicleId = vehicle.id;
			expense.vehicleOdometer = 0;
			expense.expenseDate = new Date(vehicle.rtcDateTime.getTime());
		}

		// From here on the date picker edits calendar, not expense.expenseDate.
		calendar.setTime(expense.expenseDate);

		final EditText quantity;
		quantity = (EditText) findViewById(R.id.edit_expense_quantity_value);		
		// Any text change marks the field as edited through its view tag; the focus listener reads
		// that mark.
		quantity.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				quantity.setTag(new  Boolean(true));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		quantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// Gaining focus clears the mark, so only typing during this focus counts as an
				// edit.
				if(hasFocus){
					quantity.setTag(new  Boolean(false));
				}
				
				// On leaving the field after an edit, store the quantity and recompute the linked
				// fields.
				if (hasFocus == false && (Boolean)quantity.getTag() == true){
					
					quantity.setTag(new  Boolean(false));
					
					String val = quantity.getText().toString();
					// Empty input is treated as zero and written back, so later parses of this
					// field do not fail on a blank.
					if (val.length() == 0) {
						val = "0.0";
						quantity.setText(val);
					}
					try {
						
						// Parsed with the shared US formatter, so "1,500.00" gives 1500.0; an
						// unparsable value skips the recalculation and shows "Invalid value".
						expense.quantity = decimalformat.parse(val).doubleValue();

						// Queued before recomputing so quantity is held fixed and another field is
						// derived.
						addNewItemToCalcQueue("quantity");
						
						try {
							getItemToChange();
						}catch (ParseException e) {
							Toast.makeText(EditExpenseWindow.this, "Error calculating costs", Toast.LENGTH_LONG).show();
						}
						
					} catch (ParseException e) {
						Toast.makeText(EditExpenseWindow.this, "Invalid value",Toast.LENGTH_LONG).show();
					}
				}
				
			}
		});

		
		final EditText cost;
		cost = (EditText) findViewById(R.id.edit_expense_cost_value);
		cost.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				cost.setTag(new  Boolean(true));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		cost.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(hasFocus){
					cost.setTag(new  Boolean(false));
				}
				
				// Same flow as quantity, but a parse failure is only logged and the recalculation
				// still runs from the field texts.
				if (!hasFocus && (Boolean)cost.getTag() == true){
					
					cost.setTag(new  Boolean(false));
					
					String val = cost.getText().toString();
					if (val.length() == 0) {
						val = "0.0";
						cost.setText(val);
					}
					try {
						expense.cost = decimalformat.parse(val).doubleValue();
					} catch (ParseException e) {
						Log.wtf("Tracker", "Error parsing Cost field", e);
					}

					addNewItemToCalcQueue("cost");

					try {
						getItemToChange();
					}catch (ParseException e) {
						Toast.makeText(EditExpenseWindow.this, "Error calculating costs", Toast.LENGTH_LONG).show();
					}
				}

			}
		});

		
		final EditText total;
		total = (EditText) findViewById(R.id.edit_expense_total_value);
		total.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				total.setTag(new  Boolean(true));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		total.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(hasFocus){
					total.setTag(new  Boolean(false));
				}
				
				// Total is not stored on expense; it only drives recomputing cost or quantity, and
				// commit saves quantity and cost.
				if (!hasFocus && (Boolean)total.getTag() == true){
					
					total.setTag(new  Boolean(false));
					
					String val = total.getText().toString();
					if (val.length() == 0) {
						val = "0.0";
						total.setText(val);
					}

					addNewItemToCalcQueue("total");
					
					try {
						getItemToChange();
					}catch (ParseException e) {
						Toast.makeText(EditExpenseWindow.this, "Error calculating costs", Toast.LENGTH_LONG).show();
					}

				}
			}
		});
		
		
		final EditText odo = (EditText) findViewById(R.id.edit_expense_odometer_value);		
		odo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// An empty odometer becomes "0". A reading too long for a long is only flagged here;
				// the save then refuses it.
				if (!hasFocus) {
					String val = odo.getText().toString();
					if (val.length() == 0) {
						val = "0";
						odo.setText(val);
					}
					try {
						// Long.valueOf accepts only digits with an optional sign, so "1,000" or
						// "12.5" also fail here.
						expense.vehicleOdometer = Long.valueOf(val);
					} catch (NumberFormatException e) {
						Toast.makeText(EditExpenseWindow.this, "Invalid value", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The date lives in calendar, so it is copied into expense before the expense is
		// serialized.
		expense.expenseDate = calendar.getTime();
		// onCreate reads it back under the same key, where it takes priority over the cached
		// expense.
		outState.putSerializable(BUNDLE_EXPENSE_OBJECT, expense);
		super.onSaveInstanceState(outState);
	}

	/** Binds the form once, after any saved state is restored, so a pause and resume keep the edits. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// One receiver handles all three success actions; each sets the matching result code with
		// the current expense and closes the window.
		IntentFilter ifilter = new IntentFilter(BROADCAST_INTENT_SAVE_AOK);
		ifilter.addAction(BROADCAST_INTENT_CREATE_AOK);
		ifilter.addAction(BROADCAST_INTENT_DELETE_AOK);
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				if (BROADCAST_INTENT_SAVE_AOK.equals(intent.getAction())) {
					EditExpenseWindow.this.setResult(ExpenseLogListWindow.INTENT_RESULTCODE_AOK_UPDATE, new Intent().putExtra(ExpenseLogListWindow.INTENT_RESULT_EXPENSE_OBJ, expense));
					finish();
				} else if (BROADCAST_INTENT_CREATE_AOK.equals(intent.getAction())) {
					EditExpenseWindow.this.setResult(ExpenseLogListWindow.INTENT_RESULTCODE_AOK_ADD, new Intent().putExtra(ExpenseLogListWindow.INTENT_RESULT_EXPENSE_OBJ, expense));
					finish();
				} else if (BROADCAST_INTENT_DELETE_AOK.equals(intent.getAction())) {
					EditExpenseWindow.this.setResult(ExpenseLogListWindow.INTENT_RESULTCODE_AOK_DELETE, new Intent().putExtra(ExpenseLogListWindow.INTENT_RESULT_EXPENSE_OBJ, expense));
					finish();
				}
			}
		};
		// Registered here and removed in onDestroy, so a save that completes while the window is
		// paused still closes it.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, ifilter);

		// Tags are set after binding so the form starts with no field marked as edited, and so
		// they are non-null before any focus-loss listener casts them.
		bindForm();
		findViewById(R.id.edit_expense_total_value).setTag(new Boolean(false));
		findViewById(R.id.edit_expense_cost_value).setTag(new Boolean(false));
		findViewById(R.id.edit_expense_quantity_value).setTag(new Boolean(false));
	}

	@Override
	protected void onDestroy() {
		// Null only if onPostCreate never ran.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}

	// /////////////////////////////////////////////////////////////////////
	// Private methods
	// /////////////////////////////////////////////////////////////////////

	private void bindForm() {

		// A nonzero expenseId marks an expense that already exists: its saved type is selected and
		// the edit title shown.
		if (expense.expenseId != 0) {
			selectedExpenseTypeId = expense.expenseTypeId;
			((TextView) findViewById(R.id.general_title)).setText(R.string.edit_expenses_title_edit_label);
		} else {
			// New expense: default to the first known expense type
			if(selectedExpenseTypeId == 0 && this.expenseTypes.length > 0){
				selectedExpenseTypeId = this.expenseTypes[0].id;
			}
			((TextView) findViewById(R.id.general_title)).setText(R.string.edit_expenses_title_add_label);
		} 

		((Button) super.findViewById(R.id.header_submit_button)).setText(R.string.edit_expenses_update_button_label);

		// Sets the button label and icon; an id absent from expenseTypes shows as "Other".
		refreshExpenseTypeButton(selectedExpenseTypeId);

		bind(R.id.edit_expense_quantity_value, decimalformat.format(expense.quantity));
		// Odometer 0 means no reading yet and is shown blank; the odometer focus listener turns a
		// blank back into 0.
		bind(R.id.edit_expense_odometer_value, (expense.vehicleOdometer == 0) ? "" : Long.toString(expense.vehicleOdometer));
		bind(R.id.edit_expense_cost_value, decimalformat.format(expense.cost));
		// Total is derived from quantity and cost through LogBookExpense rather than stored.
		bind(R.id.edit_expense_total_value, decimalformat.format(expense.getTotalCost(expense.quantity, expense.cost)));
		bind(R.id.edit_expense_note_value, expense.note);
		dateButton.setText(dateFormat.format(DATE_FORMAT, calendar.getTime()));
	}
	
	/**
	 * Keeps the last two edits: an item equal to the newer of two entries is ignored; otherwise it
	 * is appended and the oldest dropped past two. Example: [quantity, cost] plus total gives
	 * [cost, total]; [cost, total] plus total is unchanged; with one entry, repeating it gives two
	 * equal entries.
	 */
	private void addNewItemToCalcQueue(String item) {
		if(calcQueue.size() != 2 || !calcQueue.get(1).equals(item)){
			calcQueue.add(item);
			if(calcQueue.size() > 2) {
				calcQueue.remove();
			}
		}
	}
	
	/**
	 * Recomputes each of total, cost and quantity not named in the queue from the other field
	 * texts. Example: [quantity, cost] rebuilds only total; [cost] rebuilds total first, then
	 * quantity from cost and that new total, so the step order matters. Callers queue an item
	 * first, since an empty queue would make get(0) throw.
	 */
	private void getItemToChange() throws ParseException {
		
		String s = null;
		
		// Avoid recursion
		if (calculatingExpenses == false) {
			
			// While set, any nested call made during the rebinding returns at once without
			// recalculating.
			calculatingExpenses = true;
			
			try {
				// The queued names are joined and searched with indexOf, so "quantitycost" counts
				// as containing both.
				if(calcQueue.size() == 2) {
					s = calcQueue.get(0) + calcQueue.get(1);
				}else{
					s = calcQueue.get(0); 
				}
				
				if (s.indexOf("total") < 0) {
					bind(R.id.edit_expense_total_value, decimalformat.format(calcExpenseTotal()));
				}

				if (s.indexOf("cost") < 0) {
					bind(R.id.edit_expense_cost_value, decimalformat.format(calcExpenseCost()));
				}

				if (s.indexOf("quantity") < 0) {
					bind(R.id.edit_expense_quantity_value, decimalformat.format(calcExpenseQuantity()));
				}
			} finally {
				// Reset on a parse failure too, so later recalculations still run.
				calculatingExpenses = false;
			}
		}
	}

	private double calcExpenseTotal() throws ParseException {
		// Every value is parsed with the US formatter that shows it, so "1,000.00" reads as 1000.
		double expQuantity 	= decimalformat.parse(getTextViewValue(R.id.edit_expense_quantity_value)).doubleValue();
		double expCost 		= decimalformat.parse(getTextViewValue(R.id.edit_expense_cost_value)).doubleValue();
		// The formula lives in LogBookExpense.getTotalCost; this only supplies the two parsed
		// field values.
		return expense.getTotalCost(expQuantity, expCost);
	}

	/**
	 * Inverse step: cost from quantity and total via getCost; calcExpenseQuantity likewise derives
	 * quantity from cost and total.
	 */
	private double calcExpenseCost() throws ParseException {
		double expQuantity 	= decimalformat.parse(getTextViewValue(R.id.edit_expense_quantity_value)).doubleValue();
		double expTotal 	= decimalformat.parse(getTextViewValue(R.id.edit_expense_total_value)).doubleValue();
		return expense.getCost(expQuantity, expTotal);
	}

	private double calcExpenseQuantity() throws ParseException {
		double expCost 		= decimalformat.parse(getTextViewValue(R.id.edit_expense_cost_value)).doubleValue();
		double expTotal 	= decimalformat.parse(getTextViewValue(R.id.edit_expense_total_value)).doubleValue();		
		return expense.getQuantity(expCost, expTotal);
	}

	private void refreshExpenseTypeButton(final int expenseTypeId) {

		// Updating selectedExpenseTypeId here makes this the one place a type choice takes effect
		// for commit.
		selectedExpenseTypeId = expenseTypeId;
		Button button = (Button) super.findViewById(R.id.edit_expense_type_button);
		button.setText(getExpenseTypeById(expenseTypeId).description);
		// Icon on the left from LogBookExpense.getExpenseTypeImage; the other three sides are
		// cleared with 0.
		button.setCompoundDrawablesWithIntrinsicBounds(LogBookExpense.getExpenseTypeImage(expenseTypeId), 0, 0, 0);
	}

	/**
	 * Button handler that asks the web service for the vehicle's odometer on the chosen date and
	 * fills the field with it.
	 */
	public void refreshOdometer(final View v) {
		new UiWebServiceTask(R.string.edit_expenses_refresh_odometer_label) {
			
			@Override
			protected WebServiceResponse call(final MobiService mobiService) {
				// The request uses the chosen instant's calendar day in GMT at 02:00:00,
				// milliseconds unchanged; a local time shortly after midnight east of GMT falls on
				// the previous GMT day.
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

				cal.setTimeInMillis(calendar.getTimeInMillis());
				cal.set(Calendar.HOUR_OF_DAY, 2);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);

				return mobiService.getOdometer(vehicle.id, new Date(cal.getTimeInMillis()), getLoginAuthToken());
			}

			@Override
			protected void onSuccess(final JSONObject json) {
				boolean hasFailed = true;
				try {
					// The reading must come under "d"; a missing key or non-numeric value is
					// logged and reported as unsuccessful.
					if (json.has("d")) {
						hasFailed = false;
						expense.vehicleOdometer = json.getLong("d");
						bind(R.id.edit_expense_odometer_value, Long.toString(expense.vehicleOdometer));
					} else {
						throw new Exception("Response doesn't contains the odometer value");
					}

				} catch (Exception e) {
					Log.wtf("Tracker", "Error Parsing GetOdo() response for odometer", e);
				}

				if (hasFailed) {
					Toast.makeText(EditExpenseWindow.this, R.string.unsuccessful, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onSuccess(final JSONArray json) {
			}
		}.execute();
	}

	// /////////////////////////////////////////////////////////////////////
	// Helper private methods
	// /////////////////////////////////////////////////////////////////////

	private void bind(int resId, CharSequence value) {
		// Looks the id up inside table rather than the whole window.
		Views.bind(table, resId, value);
	}
	
	/**
	 * Null when no types are loaded; otherwise descriptions in expenseTypes order, so a list
	 * position maps back to expenseTypes[pos].
	 */
	private String[] getExpenseTypeDescriptions() {
		String[] retval = null;
		if(this.expenseTypes != null && this.expenseTypes.length > 0){
			retval = new String[this.expenseTypes.length];
			for(int i = 0; i < retval.length; i++){
				retval[i] = this.expenseTypes[i].description; 
			}
		}
		return retval;
	}

	/**
	 * Index of the type with this id, or 0 when it is absent or nothing is loaded, so the first
	 * entry is then preselected.
	 */
	private int getExpenseTypePosById(int expenseTypeId) {
		int retval = 0;
		if(this.expenseTypes != null && this.expenseTypes.length > 0){
			for(int i = 0; i < this.expenseTypes.length; i++){
				if(this.expenseTypes[i].id == expenseTypeId){
					retval = i;
					break;
				}
			}
		}
		return retval;
	}
	
	private ExpenseType getExpenseTypeById(int expenseTypeId) {
		// Fallback for an unknown id: a new ExpenseType with the same id labelled "Other", so the
		// result is never null.
		ExpenseType retval = new ExpenseType(expenseTypeId, "Other");
		if(this.expenseTypes != null && this.expenseTypes.length > 0){
			for(int i = 0; i < this.expenseTypes.length; i++){
				if(this.expenseTypes[i].id == expenseTypeId){
					retval = this.expenseTypes[i];
					break;
				}
			}
		}
		return retval;
	}

	// /////////////////////////////////////////////////////////////////////
	// Event handlers
	// /////////////////////////////////////////////////////////////////////
	public void onDateClick(final View v) {
		// showDialog routes to onCreateDialog with this id.
		super.showDialog(DATE_CHOOSER_DIALOG_ID);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DATE_CHOOSER_DIALOG_ID: {
				// The picker opens on calendar's current year, month and day.
				return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
						// monthOfYear is zero-based, as Calendar.set expects; hour and minute
						// already in calendar stay as they were.
						calendar.set(year, monthOfYear, dayOfMonth);
						dateButton.setText(dateFormat.format(DATE_FORMAT, calendar.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			}
		}
		// Unknown dialog ids yield no dialog.
		return null;
	}

	/**
	 * Copies every form value into expense, parsing as it goes; a failure throws before any
	 * request is built, with the earlier fields already overwritten.
	 */
	private void commit() throws Exception {
		expense.expenseDate = calendar.getTime();
		expense.quantity = decimalformat.parse(getTextViewValue(R.id.edit_expense_quantity_value)).doubleValue();
		expense.cost = decimalformat.parse(getTextViewValue(R.id.edit_expense_cost_value)).doubleValue();
		// Unlike the focus listener, this does not turn a blank into 0, so a blank odometer makes
		// parseLong throw.
		expense.vehicleOdometer = Long.parseLong(getTextViewValue(R.id.edit_expense_odometer_value));
		expense.note = getTextViewValue(R.id.edit_expense_note_value);
		expense.expenseTypeId = selectedExpenseTypeId;
		// Stores the description with the id, as "Other" when the id is not among the loaded
		// types.
		expense.typeDescription = getExpenseTypeById(selectedExpenseTypeId).description;
	}

	private String getTextViewValue(final int resId) {
		return ((TextView) findViewById(resId)).getText().toString();
	}

	/**
	 * Submit handler: pushes pending field edits through their focus listeners, commits, then
	 * creates or updates depending on the expense id.
	 */
	public void onUpdateButton(final View v) {

		try {
			EditText quantity = (EditText) findViewById(R.id.edit_expense_quantity_value);
			EditText cost = (EditText) findViewById(R.id.edit_expense_cost_value);
			EditText total = (EditText) findViewById(R.id.edit_expense_total_value);
			EditText odo = (EditText) findViewById(R.id.edit_expense_odometer_value);
			// Clearing focus fires each field's focus-loss listener now, so a just-typed value is
			// stored and linked fields recalculated before commit reads the texts.
			if (total.hasFocus() || cost.hasFocus() || quantity.hasFocus() || odo.hasFocus()) {
				if (total.hasFocus()) {
					total.clearFocus();
				}

				if (cost.hasFocus()) {
					cost.clearFocus();
				}

				if (quantity.hasFocus()) {
					quantity.clearFocus();
				}

				if (odo.hasFocus()) {
					odo.clearFocus();
				}

				// Moves focus to the submit button so it does not land on another form field.
				this.findViewById(R.id.header_submit_button).requestFocus();
			}
			commit();

		} catch (Exception e) {
			// Any parse failure in commit stops here with this message; nothing is sent.
			Toast.makeText(this, "Please check the values", Toast.LENGTH_LONG).show();
			return;
		}

		// Positive id: update the stored expense; otherwise create a new one.
		if (expense.expenseId > 0) {
			new UiWebServiceTask(R.string.edit_expenses_saving_expense_progress) {
				
				@Override
				protected WebServiceResponse call(final MobiService mobiService) {
					return mobiService.updateExpense(getLoginAuthToken(), vehicle.id, expense.expenseId,
														expense.expenseTypeId, expense.note, expense.quantity,
														expense.cost, expense.vehicleOdometer, expense.expenseDate);
				}

				@Override
				protected void onSuccess(final JSONObject json) {
					boolean hasFailed = true;
					try {
						// An update counts as done only when "d" is true; anything else, including
						// a parse error, shows the failure toast and keeps the window open.
						if (json.has("d") && json.getBoolean("d")) {
							hasFailed = false;
							LocalBroadcastManager.getInstance(EditExpenseWindow.this).sendBroadcast(new Intent(BROADCAST_INTENT_SAVE_AOK));
						}
					} catch (Exception e) {
					}

					if (hasFailed) {
						Toast.makeText(EditExpenseWindow.this, R.string.unsuccessful, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				protected void onSuccess(final JSONArray json) {
				}
			}.execute();
		} else {
			new UiWebServiceTask(R.string.edit_expenses_saving_expense_progress) {
				
				@Override
				protected WebServiceResponse call(final MobiService mobiService) {
					return mobiService.createExpense(getLoginAuthToken(), vehicle.id,
														expense.expenseTypeId, expense.note, expense.quantity,
														expense.cost, expense.vehicleOdometer, expense.expenseDate);
				}

				@Override
				protected void onSuccess(final JSONObject json) {
					boolean hasFailed = true;

					try {
						// For create, "d" holds the new id; it is written into expense before the
						// broadcast so the caller receives it.
						if (json.has("d")) {
							hasFailed = false;
							expense.expenseId = json.getLong("d");
							LocalBroadcastManager.getInstance(EditExpenseWindow.this).sendBroadcast(new Intent(BROADCAST_INTENT_CREATE_AOK));
						}
					} catch (JSONException e) {
						Log.wtf("Tracker", "Error parsing CreateExpense() result", e);
					}

					if (hasFailed) {
						Toast.makeText(EditExpenseWindow.this, R.string.unsuccessful, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				protected void onSuccess(final JSONArray json) {
				}
			}.execute();
		}
	}

	/**
	 * Lists the loaded type descriptions, pre-checking the entry for expense.expenseTypeId (the
	 * first if not found); picking one updates the button and selectedExpenseTypeId.
	 */
	public void onExpenseTypeClick(final View v) {

		String[] options = getExpenseTypeDescriptions();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.edit_expenses_types_select_prompt);
		builder.setSingleChoiceItems(options, getExpenseTypePosById(expense.expenseTypeId),
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface dialog, final int pos) {
					// pos indexes expenseTypes directly, which lines up because the options were
					// built in the same order.
					refreshExpenseTypeButton(expenseTypes[pos].id);
					dialog.dismiss();
				}
			}
		);

		AlertDialog alert = builder.create();
		alert.show();
	}

	
	
	// /////////////////////////////////////////////////////////////////////
	// Menu proxy methods
	// /////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Delete is added only when expenseId is nonzero; R.string.delete doubles as the item id
		// matched in onOptionsItemSelected.
		if (expense.expenseId != 0) {
			menu.add(Menu.NONE, R.string.delete, Menu.NONE, R.string.delete).setIcon(R.drawable.ic_menu_delete);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.string.delete: {
				// Deletes by id, narrowed to int for the call; success needs "d" true, after which
				// the receiver returns INTENT_RESULTCODE_AOK_DELETE.
				new UiWebServiceTask(R.string.expenses_log_delete_toast) {
					
					@Override
					protected WebServiceResponse call(final MobiService mobiService) {
						return mobiService.deleteExpense(getLoginAuthToken(), vehicle.id, (int) expense.expenseId);
					}

					@Override
					protected void onSuccess(final JSONObject json) {
						boolean hasFailed = true;
						try {
							if (json.has("d") && json.getBoolean("d")) {
								hasFailed = false;
								LocalBroadcastManager.getInstance(EditExpenseWindow.this).sendBroadcast(new Intent(BROADCAST_INTENT_DELETE_AOK));
							}
						} catch (JSONException e) {
							Log.d("Tracker", "Error parsing 'DeleteExpense' response", e);
						}
						if (hasFailed) {
							Toast.makeText(EditExpenseWindow.this, R.string.unsuccessful, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					protected void onSuccess(final JSONArray json) {
					}
				}.execute();
				break;
			}
		}
		// Returns true for every item, including those this switch does not handle, after the base
		// class has seen them.
		return true;
	}
}
