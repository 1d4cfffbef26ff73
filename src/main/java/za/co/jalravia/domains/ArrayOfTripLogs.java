/*
 * Serializable holder for trip logs parsed from a JSON array; it starts empty.
 */
package za.co.jalravia.domains;

import java.io.Serializable;

import za.co.jalravia.utils.JSONUtil;

public class ArrayOfTripLogs implements Serializable {
	@JSONUtil.field(type = JSONUtil.FieldType.JSONARRAY)
	public TripLog[] tripLogs = {};
}
