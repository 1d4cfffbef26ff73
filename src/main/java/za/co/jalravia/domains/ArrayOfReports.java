/*
 * Serializable holder for reports parsed from a JSON array; it starts empty, not null.
 */
package za.co.jalravia.domains;

import java.io.Serializable;

import za.co.jalravia.utils.JSONUtil;

public class ArrayOfReports implements Serializable {
	@JSONUtil.field(type = JSONUtil.FieldType.JSONARRAY)
	public Report[] reports = new Report[]{};

}
