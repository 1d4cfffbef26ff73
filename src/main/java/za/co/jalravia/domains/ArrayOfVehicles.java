/*
 * Serializable holder for vehicles from a JSON array; the field is final and starts empty.
 */
package za.co.jalravia.domains;

import java.io.Serializable;

import za.co.jalravia.utils.JSONUtil;

public class ArrayOfVehicles implements Serializable {

	@JSONUtil.field (type=JSONUtil.FieldType.JSONARRAY)
	public final Vehicle[] vehicles = {};
	
}
