/*
 * A single logbook expense parsed from JSON, with helpers that derive one of quantity, unit cost
 * or total from the other two and store the inputs. Expenses sort by date and are equal when their
 * ids match.
 */
package za.co.jalravia.domains;

import java.io.Serializable;
import java.util.Date;

import za.co.jalravia.R;
import za.co.jalravia.utils.JSONUtil;

public class LogBookExpense implements Serializable, Comparable<LogBookExpense> {
	@JSONUtil.field(type = JSONUtil.FieldType.LONG, value = "ExpenseID")
	public long expenseId;
	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "Note")
	public String note;
	@JSONUtil.field(type = JSONUtil.FieldType.INTEGER, value = "ExpenseTypeID")
	public int expenseTypeId;
	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "TypeDescription")
	public String typeDescription;
	@JSONUtil.field(dtformat = "yyyy-MM-dd'T'HH:mm:ss", type = JSONUtil.FieldType.DATETIME, value = "ExpenseDate")
	public Date expenseDate;
	@JSONUtil.field(type = JSONUtil.FieldType.LONG, value = "VehicleID")
	public long vehicleId;
	@JSONUtil.field(type = JSONUtil.FieldType.LONG, value = "VehicleOdometer")
	public long vehicleOdometer;

	@JSONUtil.field(type = JSONUtil.FieldType.DOUBLE, value = "Quantity")
	public double quantity;
	@JSONUtil.field(type = JSONUtil.FieldType.DOUBLE, value = "Cost")
	public double cost;
	
	/**
	 * Stores both inputs and returns their product; for example, quantity 40 at cost 20.5 gives
	 * 820.
	 */
	public double getTotalCost(double expQuantity, double expCost) {
		this.quantity = expQuantity;
		this.cost = expCost;
		return this.quantity * this.cost;
	}
	
	/**
	 * Derives the unit cost as total over quantity, so 820 over 40 is 20.5; a zero quantity gives
	 * cost 0 instead of dividing.
	 */
	public double getCost(double expQuantity, double expTotal) {
		this.quantity = expQuantity;
		this.cost = this.quantity != 0 ? expTotal / this.quantity : 0;
		return this.cost;
	}
	
	/**
	 * Mirror of getCost: quantity is total over cost, and 0 when cost is 0.
	 */
	public double getQuantity(double expCost, double expTotal)  {
		this.cost = expCost;
		this.quantity = this.cost != 0 ? expTotal / this.cost : 0;
		return this.quantity;
	}

	/**
	 * Type ids 1 to 6 share the fuel icon; 11 and any unlisted id get the generic icon.
	 */
	public static int getExpenseTypeImage(int expTypeId) {
		switch (expTypeId) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:  // Fuel
			return R.drawable.ic_expense_fuel;
		case 7: // Tyres
			return R.drawable.ic_expense_tyre;
		case 8: // Services
			return R.drawable.ic_expense_service;
		case 9: // Wash and Clean
			return R.drawable.ic_expense_wash;
		case 10: // Oil
			return R.drawable.ic_expense_oil;
		case 12: // Toll
			return R.drawable.ic_expense_toll;
		case 13: // Repairs
			return R.drawable.ic_expense_repairs;
		default:
			return R.drawable.ic_expense_other;
		}
	}

	@Override
	public int compareTo(LogBookExpense another) {
		// Throws if either expenseDate is null.
		return this.expenseDate.compareTo(another.expenseDate);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && 
				(o instanceof LogBookExpense) && 
				((LogBookExpense)o).expenseId == this.expenseId; 
	}
	
	@Override
	public int hashCode() {
		// Casts the id to int, so ids that differ by a multiple of 2^32 collide, while equal ids
		// still hash alike as equals needs.
		return (int)this.expenseId;
	}
}
