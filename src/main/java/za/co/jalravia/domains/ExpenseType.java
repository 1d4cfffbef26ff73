/*
 * One expense type parsed from JSON: a numeric id and its description.
 */
package za.co.jalravia.domains;

import java.io.Serializable;

import za.co.jalravia.utils.JSONUtil;

public class ExpenseType implements Serializable {
	@JSONUtil.field(type = JSONUtil.FieldType.INTEGER, value = "ExpenseTypeID")
	public int id;
	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "Description")
	public String description;
	
	public ExpenseType(){
	}
	
	/**
	 * Convenience constructor; the no-arg one leaves id 0 and description null.
	 */
	public ExpenseType(int id, String description) {
		this.id = id;
		this.description = description;
	}
}
