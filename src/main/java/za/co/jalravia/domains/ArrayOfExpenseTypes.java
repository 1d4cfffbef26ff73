/*
 * Wraps the expense types parsed from a JSON array; it starts as an empty array.
 */
package za.co.jalravia.domains;

import za.co.jalravia.utils.JSONUtil;

public class ArrayOfExpenseTypes {
	@JSONUtil.field (type = JSONUtil.FieldType.JSONARRAY)
	public ExpenseType[] expenseTypes = {};
}
