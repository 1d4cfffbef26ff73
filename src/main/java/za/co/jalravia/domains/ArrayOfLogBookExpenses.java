/*
 * Serializable holder for logbook expenses parsed from a JSON array; the array starts null.
 */
package za.co.jalravia.domains;

import java.io.Serializable;

import za.co.jalravia.utils.JSONUtil;

public class ArrayOfLogBookExpenses implements Serializable {
	@JSONUtil.field(type = JSONUtil.FieldType.JSONARRAY)
	public LogBookExpense[] expenses;
}
