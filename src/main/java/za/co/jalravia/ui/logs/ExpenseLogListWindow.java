/*
 * Shows one vehicle's expenses between two dates, fetched from the web service and kept across
 * rotation in the saved-instance bundle. onResume starts the fetch while no list is held;
 * otherwise it rebuilds the adapter through initAdapter, which sorts the list in reverse natural
 * order and binds each row. Tapping a row, or choosing Edit from the context menu, caches that
 * expense in DomainRepository and opens EditExpenseWindow. The editor's add, update and delete
 * result codes patch the held list in onActivityResult, which runs before the onResume that
 * redraws it. Delete calls the web service and, on success, restarts this activity.
 */
package za.co.jalravia.ui.logs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.jalravia.R;
import za.co.jalravia.domains.ArrayOfLogBookExpenses;
import za.co.jalravia.domains.DomainRepository;
import za.co.jalravia.domains.LogBookExpense;
import za.co.jalravia.domains.Vehicle;
import za.co.jalravia.services.MobiService;
import za.co.jalravia.services.WebServiceResponse;
import za.co.jalravia.ui.BaseActivity;
import za.co.jalravia.ui.adapters.ObjectArrayAdapter;
import za.co.jalravia.ui.adapters.ObjectArrayAdapter.ObjectMapper;
import za.co.jalravia.utils.DateAndTimeFormat;
import za.co.jalravia.utils.JSONUtil;
import za.co.jalravia.utils.Views;

public class ExpenseLogListWindow extends BaseActivity {

	private ListView listView;
	/**
	 * Both formatters are built once with the default locale current when the class loads, and all
	 * rows share them; quantity gets plain number grouping, while cost and total get the currency
	 * symbol.
	 */
	private static final NumberFormat numberformat = NumberFormat.getNumberInstance();
	private static final NumberFormat currencyformat = NumberFormat.getCurrencyInstance();

	/**
	 * The vehicle extra is dereferenced in onCreate, so the window fails at once without it; start
	 * and end are only passed on to getExpenses.
	 */
	public static final String EXTRA_VEHICLE_OBJ = "EXTRA_VEHICLE_OBJ";
	public static final String EXTRA_START_DATE = "EXTRA_START_DATE";
	public static final String EXTRA_END_DATE = "EXTRA_END_DATE";

	public static final String BUNDLE_EXPENSES_OBJECT = "BUNDLE_EXPENSES_OBJECT";

	public static final String INTENT_RESULT_EXPENSE_OBJ = "INTENT_RESULT_EXPENSE_OBJ";
	/**
	 * Both routes into EditExpenseWindow use this one request code. Results 1 to 3 differ from
	 * RESULT_OK (-1) and RESULT_CANCELED (0), so backing out of the editor matches no case and
	 * leaves the list as it was.
	 */
	public static final int INTENT_REQUESTCODE_AOK = 0;
	
	public static final int INTENT_RESULTCODE_AOK_ADD = 1;
	public static final int INTENT_RESULTCODE_AOK_UPDATE = 2;
	public static final int INTENT_RESULTCODE_AOK_DELETE = 3;

	private Vehicle vehicle;
	private Date start;
	private Date end;

	/**
	 * Null means not loaded yet: onResume fetches only while it is null, and the add result skips
	 * the change while it is null. An empty list is different: it shows the empty view and is not
	 * fetched again.
	 */
	private List<LogBookExpense> expenses = null;
	private ObjectMapper<LogBookExpense, ViewGroup> expenseMapper;
	/**
	 * Rebuilt on each initAdapter call and bound to whatever list instance expenses held at that
	 * moment.
	 */
	private ObjectArrayAdapter<LogBookExpense, ViewGroup> expenseLogAdapter;
	private DateAndTimeFormat dateFormat;
	
	public static final int MENU_EDIT = 1;
	public static final int MENU_DELETE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreateNoWindowTitle(savedInstanceState);

		setContentView(R.layout.log_list_window);

		// pull obj from extras
		final Intent intent = getIntent();
		vehicle = (Vehicle) intent.getSerializableExtra(EXTRA_VEHICLE_OBJ);
		start = (Date) intent.getSerializableExtra(EXTRA_START_DATE);
		end = (Date) intent.getSerializableExtra(EXTRA_END_DATE);
		
		dateFormat = new DateAndTimeFormat(this);

		this.listView = (ListView)findViewById(R.id.log_list_listview);
		Views.bind(this, R.id.trip_log_vehicle_registration, vehicle.registrationNumber);

		this.listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {						

				try {//when clicked
					// push into and display detail from cache
					DomainRepository.getInstance().pushCache(EditExpenseWindow.class, expenses.get(position));
					final Intent intent = prepareIntent(EditExpenseWindow.class)
							.putExtra(EXTRA_VEHICLE_OBJ, vehicle);			        
					startActivityForResult(intent, INTENT_REQUESTCODE_AOK);

				} catch (Exception e) {
					Log.d("Tracker", "ExpenseLogListWindow::onItemClick()", e);
				}
			}
		});		
		
		TextView title = (TextView)findViewById(R.id.trip_log_request_title);
		super.setWindowTitle(R.string.expenses_log_request_title);
		title.setText(R.string.expenses_log_request_title);

		findViewById(R.id.log_list_add_expense_button).setVisibility(View.VISIBLE);

		this.listView.setEmptyView(findViewById(android.R.id.empty));
		super.registerForContextMenu(this.listView);

		// After rotation a restored list makes onResume skip the fetch and only rebuild the
		// adapter.
		if ( savedInstanceState != null ){//if you rotate the screen
			if ( expenses != null  ){
				expenses.clear();
			}
			// The restored value is null if the state was saved while the fetch was still running,
			// and onResume then fetches again.
			expenses = (List<LogBookExpense>) savedInstanceState.get(BUNDLE_EXPENSES_OBJECT);

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save UI state changes to the savedInstanceState.
		outState.putSerializable(BUNDLE_EXPENSES_OBJECT, (Serializable) expenses);
		super.onSaveInstanceState(outState);
	}

	@Override protected void onResume() {
		super.onResume();

		// Hidden first, so the empty message shows only after a fetch actually comes back empty.
		findViewById(R.id.empty).setVisibility(View.GONE);

		if (expenses == null) {
			new UiWebServiceTask(R.string.get_logs_progress) {

				@Override
				protected WebServiceResponse call(MobiService mobiService) {
					return mobiService.getExpenses(
							vehicle.id,
							start,
							end,
							getLoginAuthToken());
				}

				@Override
				protected void onSuccess(JSONArray json) {
					// parse json to object first
					ArrayOfLogBookExpenses array_expenses = new ArrayOfLogBookExpenses();
					JSONUtil.marshal(json, array_expenses);
					// Arrays.asList gives a fixed-size view over the array: set and sort work, but
					// add and remove throw. That is why the add and delete paths copy into an
					// ArrayList first.
					expenses = Arrays.asList(array_expenses.expenses);
					// An empty result leaves expenses as an empty, non-null list, so later resumes
					// show nothing without fetching again.
					if (expenses.isEmpty()) {
						findViewById(R.id.empty).setVisibility(View.VISIBLE);
						findViewById(R.id.log_list_listview).setVisibility(View.GONE);
					} else {
						initAdapter();
					}
				}

				@Override
				protected void onSuccess(JSONObject json) {
				}
			}.execute();
		}
		else {
			// The list is already held, restored or changed by onActivityResult, so the adapter is
			// rebuilt to pick up any reassigned list.
			initAdapter();
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// The row comes from the long-pressed position and is read back through the adapter.
		final LogBookExpense expense = (LogBookExpense) this.listView.getItemAtPosition(info.position);

		// The header icon uses the same expense-type image mapping as the row icon in initAdapter.
		menu.setHeaderIcon(LogBookExpense.getExpenseTypeImage(expense.expenseTypeId));

		menu.setHeaderTitle(expense.typeDescription);
		// The ids MENU_EDIT and MENU_DELETE are what onContextItemSelected matches; the order
		// arguments place Edit above Delete.
		menu.add(Menu.NONE, MENU_EDIT, 1, R.string.edit);
		menu.add(Menu.NONE, MENU_DELETE, 2, R.string.delete);

		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		final LogBookExpense expense = (LogBookExpense) this.listView.getItemAtPosition(info.position);
		if (item.getItemId() == MENU_EDIT) {
			 //when clicked
			try {
				// push into and display detail from cache
				DomainRepository.getInstance().pushCache(EditExpenseWindow.class, expense);
				final Intent intent = prepareIntent(EditExpenseWindow.class)
						.putExtra(EXTRA_VEHICLE_OBJ, vehicle);			        
				startActivityForResult(intent, INTENT_REQUESTCODE_AOK);

			} catch (Exception e) {
				Log.d("Tracker", "ExpenseLogListWindow::onContextItemSelected()", e);
			}
		}
		else if (item.getItemId() == MENU_DELETE) {
			
			new UiWebServiceTask(R.string.expenses_log_delete_toast) {

				@Override
				protected WebServiceResponse call(MobiService mobiService) {
					return mobiService.deleteExpense(
							getLoginAuthToken(),
							vehicle.id, 
							(int)expense.expenseId);
				}

				@Override
				protected void onSuccess(JSONObject json) {
//					{"d":true}
					boolean hasFailed = true;
					try {
						// Success only when the reply has a "d" key that is true. A missing key,
						// false, or a parse error leaves hasFailed true, and the unsuccessful
						// toast shows instead.
						if(json.has("d") && json.getBoolean("d")){
							hasFailed = false;
							final Intent intent = getIntent();
							overridePendingTransition(0, 0);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							// Finishing and then starting this activity's own intent launches a
							// fresh instance whose expenses starts null, so its onResume fetches
							// the list again from the server. The zero transitions and the
							// no-animation flag make the swap look seamless.
							finish();
							expenses = new ArrayList<LogBookExpense>(expenses);
							expenses.add(expense);
							overridePendingTransition(0, 0);
							startActivity(intent);		
							
							Toast.makeText(ExpenseLogListWindow.this,R.string.successful, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Log.wtf("Tracker", "Error parsing 'DeleteExpense' response", e);
					}
					if (hasFailed) {
						Toast.makeText(ExpenseLogListWindow.this,R.string.unsuccessful, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				protected void onSuccess(JSONArray json) {

				}
			}.execute();
		}
		// Every item, handled or not, returns whatever the superclass returns.
		return super.onContextItemSelected(item);

	}
	
	private void initAdapter() {
		
		expenseMapper = new ObjectMapper<LogBookExpense, ViewGroup>() {

			@Override
			public void map(ViewGroup view, LogBookExpense expense) {
				// bind all
				Views.bind(view, R.id.expense_log_list_item_date, dateFormat.date(expense.expenseDate));
				Views.bind(view, R.id.expense_log_list_item_desc, expense.typeDescription);
				Views.bind(view, R.id.expense_log_list_item_quantity, numberformat.format(expense.quantity));
				Views.bind(view, R.id.expense_log_list_item_cost, currencyformat.format(expense.cost));
				// The total comes from getTotalCost on the row's quantity and unit cost, not from
				// a stored field.
				Views.bind(view, R.id.expense_log_list_item_total, currencyformat.format(expense.getTotalCost(expense.quantity, expense.cost)));

				ImageView expImage = (ImageView) view.findViewById(R.id.expense_log_list_item_image);
				expImage.setImageDrawable(
						getResources().getDrawable(LogBookExpense.getExpenseTypeImage(expense.expenseTypeId)));
			}
		};

		// Sorts in place using LogBookExpense's own ordering, reversed. The fixed-size list from
		// the fetch allows this because sorting only sets elements.
		Collections.sort(expenses, Collections.reverseOrder());

		// The adapter keeps this list instance, so a later reassignment of expenses reaches the
		// screen only through the next initAdapter.
		expenseLogAdapter = new ObjectArrayAdapter<LogBookExpense, ViewGroup>(
				ExpenseLogListWindow.this, 
				R.layout.expense_log_list_item, 
				expenses, 
				expenseMapper);

		listView.setAdapter(expenseLogAdapter);
		
	}

	public void onAddExpense(View v){
			// Unlike the edit paths, nothing is pushed into DomainRepository here; a saved expense
			// comes back through the add case of onActivityResult.
			final Intent intent = prepareIntent(EditExpenseWindow.class)
					.putExtra(EXTRA_VEHICLE_OBJ, vehicle);							
			startActivityForResult(intent, INTENT_REQUESTCODE_AOK);   		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == INTENT_REQUESTCODE_AOK){
			switch(resultCode) {
			case INTENT_RESULTCODE_AOK_ADD:
				//add object; with no list yet (the fetch failed or runs), the next fetch brings it
				if (data != null && expenses != null) {
					LogBookExpense new_expense = (LogBookExpense) data.getSerializableExtra(
							INTENT_RESULT_EXPENSE_OBJ);
					// An empty list means onResume hid the list view and showed the empty view, so
					// both are swapped back and an adapter is built for the first time.
					boolean wasEmpty = expenses.isEmpty();
					// Copied because the held list may be the fixed-size Arrays.asList view.
					expenses = new ArrayList<LogBookExpense>(expenses);
					expenses.add(new_expense);
					
					Toast.makeText(ExpenseLogListWindow.this, R.string.successful, Toast.LENGTH_SHORT).show();
					if (wasEmpty) {
						findViewById(R.id.empty).setVisibility(View.GONE);
						findViewById(R.id.log_list_listview).setVisibility(View.VISIBLE);
						initAdapter();
					}
				}
				
				break;
			case INTENT_RESULTCODE_AOK_UPDATE:
				//update object
				if (data != null) {
					LogBookExpense updated_expense = (LogBookExpense) data.getSerializableExtra(
							INTENT_RESULT_EXPENSE_OBJ);
					// indexOf matches by LogBookExpense.equals, and set replaces in place without
					// changing the size, so this also works on the fixed-size list.
					expenses.set(expenses.indexOf(updated_expense), updated_expense);
					
					Toast.makeText(ExpenseLogListWindow.this, R.string.successful, Toast.LENGTH_SHORT).show();
				}
				
				break;
			case INTENT_RESULTCODE_AOK_DELETE:
				//remove object
				if (data != null) {
					LogBookExpense deleted_expense = (LogBookExpense) data.getSerializableExtra(
							INTENT_RESULT_EXPENSE_OBJ);
					expenses = new ArrayList<LogBookExpense>(expenses);
					// remove matches by equals and drops the first equal element only.
					expenses.remove(deleted_expense);
					
					Toast.makeText(ExpenseLogListWindow.this, R.string.successful, Toast.LENGTH_SHORT).show();
				}
				
				break;

			}
		}
	}
}
