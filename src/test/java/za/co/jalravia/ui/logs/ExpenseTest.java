/*
 * Drives the expense log and the expense editor of the solo vehicle under Robolectric, step by
 * step as a user would. Each test signs in, opens the details window, and reaches the list or the
 * editor through the helpers of VehicleTestCase. The editor hands its outcome back as a result
 * code, with the expense in the result intent. returnTo passes that result to the list controller,
 * which resumes and redraws. Field values are taken on a focus change, so the tests move focus
 * before reading a field that is derived from the others.
 */
package za.co.jalravia.ui.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import za.co.jalravia.R;
import za.co.jalravia.domains.LogBookExpense;
import za.co.jalravia.ui.VehicleDetailsWindow;
import za.co.jalravia.ui.VehicleTestCase;

public class ExpenseTest extends VehicleTestCase {

	/**
	 * Uses the default locale's currency format, the same form the rows are expected to show for
	 * cost and total, so the expected strings follow that locale.
	 */
	private static final NumberFormat CURRENCY = NumberFormat.getCurrencyInstance();

	/**
	 * Accepts the date dialog with its preset range and returns the list's controller, so later
	 * steps can feed editor results back to it with returnTo.
	 */
	private static ActivityController<ExpenseLogListWindow> expenses(VehicleDetailsWindow details) {
		openLog(details, "Expense log");
		return open(details, ExpenseLogListWindow.class);
	}

	/** Focuses the field and types, as a user does; the next focus change takes the value. */
	private static void enter(EditExpenseWindow editor, int id, String value) {
		// Focus comes first so that the next focus change, made by another enter or by
		// requestFocus, is what takes this value and updates the derived fields.
		editor.findViewById(id).requestFocus();
		type(editor, id, value);
	}

	/**
	 * Works for any TextView, including the buttons whose labels show the chosen type and date.
	 */
	private static String field(EditExpenseWindow editor, int id) {
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	/**
	 * Fails unless the editor has closed itself with the expected code, then returns the expense
	 * stored in the result intent under the list window's key.
	 */
	private static LogBookExpense result(EditExpenseWindow editor, int code) {
		assertTrue(editor.isFinishing());
		assertEquals(code, shadowOf(editor).getResultCode());
		return (LogBookExpense) shadowOf(editor).getResultIntent().getSerializableExtra(ExpenseLogListWindow.INTENT_RESULT_EXPENSE_OBJ);
	}

	/** The position at which the list shows the expense. */
	private static int positionOf(ListView list, LogBookExpense expense) {
		// Matching uses LogBookExpense equality. Nothing stops the loop at the end of the list, so
		// callers must already know the list holds the expense.
		int at = 0;
		while (!expense.equals(list.getItemAtPosition(at))) {
			at++;
		}
		return at;
	}

	@Test
	public void expenseLogListsTheRangeNewestFirstAndAddsEditsAndDeletes() {
		VehicleDetailsWindow details = soloDetails();
		ActivityController<ExpenseLogListWindow> log = expenses(details);
		ListView list = list(log.get());
		// One expense a day over the default range
		assertEquals(7, list.getAdapter().getCount());
		// Starts at 1 so each row is compared with the row above it. Each date must be strictly
		// earlier, which means newest first with no two rows on the same instant.
		for (int i = 1; i < 7; i++) {
			assertTrue(((LogBookExpense) list.getItemAtPosition(i)).expenseDate.before(((LogBookExpense) list.getItemAtPosition(i - 1)).expenseDate));
		}
		LogBookExpense first = (LogBookExpense) list.getItemAtPosition(1);
		View row = row(list, 1);
		assertEquals(first.typeDescription, text(row, R.id.expense_log_list_item_desc));
		assertEquals(NumberFormat.getNumberInstance().format(first.quantity), text(row, R.id.expense_log_list_item_quantity));
		assertEquals(CURRENCY.format(first.cost), text(row, R.id.expense_log_list_item_cost));
		// The total column is quantity times cost; for example, quantity 2 at cost 10 shows the
		// currency form of 20.
		assertEquals(CURRENCY.format(first.quantity * first.cost), text(row, R.id.expense_log_list_item_total));
		// The row's image must be built from the resource that LogBookExpense gives for the
		// expense's type id.
		assertEquals(LogBookExpense.getExpenseTypeImage(first.expenseTypeId),
				shadowOf(((ImageView) row.findViewById(R.id.expense_log_list_item_image)).getDrawable()).getCreatedFromResId());

		// Tap edits
		tap(list, 1);
		ActivityController<EditExpenseWindow> editing = open(log.get(), EditExpenseWindow.class);
		EditExpenseWindow editor = editing.get();
		assertEquals("Edit expense", field(editor, R.id.general_title));
		assertEquals(first.typeDescription, field(editor, R.id.edit_expense_type_button));
		// Entered with focus, so the quantity is taken when focus moves away during the later type
		// pick and edits.
		enter(editor, R.id.edit_expense_quantity_value, "3");
		// A pause keeps the type and note being edited
		click(editor, R.id.edit_expense_type_button);
		// Item 6 of the type list is Tyres, as the check after the pause shows.
		shadowOf(dialog()).clickOnItem(6);
		type(editor, R.id.edit_expense_note_value, "Kept");
		// The picked type and the typed note must both survive the editor being paused and
		// resumed.
		editing.pause().resume();
		assertEquals("Tyres", field(editor, R.id.edit_expense_type_button));
		assertEquals("Kept", field(editor, R.id.edit_expense_note_value));
		click(editor, R.id.header_submit_button);
		// Row 1 changes in place from the returned expense: the new description, quantity 3, and a
		// total of 3 times the unchanged cost.
		returnTo(log, editor);
		assertEquals("Tyres", text(row(list, 1), R.id.expense_log_list_item_desc));
		assertEquals("3", text(row(list, 1), R.id.expense_log_list_item_quantity));
		assertEquals(CURRENCY.format(3 * first.cost), text(row(list, 1), R.id.expense_log_list_item_total));

		// Add
		click(log.get(), R.id.log_list_add_expense_button);
		// The add button opens an empty editor. Only the odometer is typed, which is enough to
		// pass the save checks; the last test shows that a save with no odometer is refused.
		editor = open(log.get(), EditExpenseWindow.class).get();
		assertEquals("Add expense", field(editor, R.id.general_title));
		type(editor, R.id.edit_expense_odometer_value, "80000");
		click(editor, R.id.header_submit_button);
		returnTo(log, editor);
		// The new expense joins the 7 listed rows, making 8.
		assertEquals(8, list.getAdapter().getCount());

		// The context menu edits and deletes
		LogBookExpense second = (LogBookExpense) list.getItemAtPosition(2);
		// Edit in the context menu opens the editor for the long-pressed row, which the matching
		// odometer confirms. That editor is then left open while Delete is used on the list.
		contextItem(list, 2, "Edit");
		editor = open(log.get(), EditExpenseWindow.class).get();
		assertEquals(Long.toString(second.vehicleOdometer), field(editor, R.id.edit_expense_odometer_value));
		contextItem(list, 2, "Delete");
		// Delete finishes the log window and starts a new one. The test carries on with the new
		// window's list, which drops from 8 rows to 7 and no longer holds the deleted expense.
		assertTrue(log.get().isFinishing());
		list = list(next(log.get(), ExpenseLogListWindow.class));
		assertEquals(7, list.getAdapter().getCount());
		for (int i = 0; i < 7; i++) {
			assertFalse(second.equals(list.getItemAtPosition(i)));
		}
	}

	@Test
	public void expenseEditorCreatesWithTypeDateAndOdometerAndDeletesFromTheMenu() {
		VehicleDetailsWindow details = soloDetails();
		// Add expense on the details window opens the editor directly, with no log list behind it.
		clickText(details, "Add expense");
		EditExpenseWindow editor = open(details, EditExpenseWindow.class).get();
		// A new expense starts with the Petrol 93 type.
		assertEquals("Petrol 93", field(editor, R.id.edit_expense_type_button));
		click(editor, R.id.edit_expense_type_button);
		// The types stored after sign-in
		assertEquals(13, dialog().getListView().getAdapter().getCount());
		shadowOf(dialog()).clickOnItem(6);
		assertEquals("Tyres", field(editor, R.id.edit_expense_type_button));
		click(editor, R.id.edit_expense_date_button);
		Calendar yesterday = daysAgo(1);
		pick(yesterday);
		// The date button shows the picked day as weekday, day, month name and year.
		assertEquals(DateFormat.format("EEEEE, dd MMMM, yyyy", yesterday).toString(), field(editor, R.id.edit_expense_date_button));
		enter(editor, R.id.edit_expense_quantity_value, "2");
		enter(editor, R.id.edit_expense_cost_value, "1350");
		// Moving focus to the note takes the cost, so the total is derived as 2 × 1350 and shown
		// with grouping and two decimals as 2,700.00.
		editor.findViewById(R.id.edit_expense_note_value).requestFocus();
		assertEquals("2,700.00", field(editor, R.id.edit_expense_total_value));
		// Refresh fills in an odometer reading of at least five digits.
		clickText(editor, "Refresh");
		assertTrue(field(editor, R.id.edit_expense_odometer_value).matches("\\d{5,}"));
		type(editor, R.id.edit_expense_note_value, "New tyres");
		click(editor, R.id.header_submit_button);
		// The add result carries the expense with a positive id, so the service has stored it.
		LogBookExpense created = result(editor, ExpenseLogListWindow.INTENT_RESULTCODE_AOK_ADD);
		assertTrue(created.expenseId > 0);

		// Reopening the log reads the expenses back, and the new one is then found by equality.
		ActivityController<ExpenseLogListWindow> log = expenses(details);
		ListView list = list(log.get());
		int at = positionOf(list, created);
		LogBookExpense stored = (LogBookExpense) list.getItemAtPosition(at);
		assertEquals("Tyres", stored.typeDescription);
		assertEquals("New tyres", stored.note);
		// Only the product is checked, with a small tolerance, since quantity and cost are held as
		// separate numbers.
		assertEquals(2700, stored.quantity * stored.cost, 0.001);
		// Compared as yyyyMMdd, so only the calendar day counts and the time of day is ignored.
		assertEquals(DateFormat.format("yyyyMMdd", yesterday), DateFormat.format("yyyyMMdd", stored.expenseDate));

		tap(list, at);
		editor = open(log.get(), EditExpenseWindow.class).get();
		// Delete in the editor's own menu finishes it with the delete code and the same expense. A
		// new log window then shows the original 7 rows.
		shadowOf(editor).clickMenuItem(R.string.delete);
		idle();
		assertEquals(created, result(editor, ExpenseLogListWindow.INTENT_RESULTCODE_AOK_DELETE));
		assertEquals(7, list(expenses(details).get()).getAdapter().getCount());
	}

	@Test
	public void anExpenseAddedToALogThatCouldNotLoadShowsWhenItLoads() {
		VehicleDetailsWindow details = soloDetails();
		// Offline while the log opens, so its first load fails; the connection is back before the
		// expense is added.
		online(false);
		ActivityController<ExpenseLogListWindow> log = expenses(details);
		online(true);
		click(log.get(), R.id.log_list_add_expense_button);
		EditExpenseWindow editor = open(log.get(), EditExpenseWindow.class).get();
		type(editor, R.id.edit_expense_odometer_value, "80000");
		click(editor, R.id.header_submit_button);
		returnTo(log, editor);
		// All 8 rows show: the 7 the failed load missed plus the new one. So handling the add
		// result loads the whole range, not just the new row.
		assertEquals(8, list(log.get()).getAdapter().getCount());
	}

	@Test
	public void quantityCostAndTotalComputeTheFieldNotEnteredLast() {
		VehicleDetailsWindow details = soloDetails();
		clickText(details, "Add expense");
		EditExpenseWindow editor = open(details, EditExpenseWindow.class).get();
		enter(editor, R.id.edit_expense_quantity_value, "4");
		enter(editor, R.id.edit_expense_cost_value, "20");
		// Focusing the total takes the cost. Quantity and cost are the last two entered, so the
		// total is 4 × 20 = 80.00.
		editor.findViewById(R.id.edit_expense_total_value).requestFocus();
		// Quantity and cost were entered last: total follows
		assertEquals("80.00", field(editor, R.id.edit_expense_total_value));
		// Typed without the enter helper because focus is already on the total; moving focus to
		// the note then takes 100.
		type(editor, R.id.edit_expense_total_value, "100");
		enter(editor, R.id.edit_expense_note_value, "");
		// Cost and total: quantity follows
		assertEquals("5.00", field(editor, R.id.edit_expense_quantity_value));
		// Total 100 and quantity 10 give cost 100 / 10 = 10.00, while the typed total keeps its
		// own text, 100.
		enter(editor, R.id.edit_expense_quantity_value, "10");
		enter(editor, R.id.edit_expense_note_value, "");
		// Total and quantity: cost follows
		assertEquals("10.00", field(editor, R.id.edit_expense_cost_value));
		assertEquals("100", field(editor, R.id.edit_expense_total_value));

		// No odometer yet: nothing is sent
		click(editor, R.id.header_submit_button);
		// The editor stays open, so nothing was sent.
		assertEquals("Please check the values", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		// Cost and total give a quantity shown with grouping, which reads back as it shows
		type(editor, R.id.edit_expense_odometer_value, "80000");
		// Cost 0.50 and total 600 give quantity 600 / 0.50 = 1200, shown as 1,200.00.
		enter(editor, R.id.edit_expense_cost_value, "0.50");
		enter(editor, R.id.edit_expense_total_value, "600");
		enter(editor, R.id.edit_expense_note_value, "");
		assertEquals("1,200.00", field(editor, R.id.edit_expense_quantity_value));
		type(editor, R.id.edit_expense_quantity_value, "many");
		// Reset so that the same message, read again, must come from this save and not from the
		// earlier one.
		ShadowToast.reset();
		click(editor, R.id.header_submit_button);
		assertEquals("Please check the values", ShadowToast.getTextOfLatestToast());
		// The grouped text the editor itself showed is accepted on save and stored as 1200.
		type(editor, R.id.edit_expense_quantity_value, "1,200.00");
		click(editor, R.id.header_submit_button);
		LogBookExpense created = result(editor, ExpenseLogListWindow.INTENT_RESULTCODE_AOK_ADD);
		ListView list = list(expenses(details).get());
		assertEquals(1200, ((LogBookExpense) list.getItemAtPosition(positionOf(list, created))).quantity, 0);
	}
}
