/*
 * One report parameter parsed from JSON: its id, name, description, type and the value to send.
 */
package za.co.jalravia.domains;

import java.io.Serializable;

import za.co.jalravia.utils.JSONUtil;

public class ReportTypeParameter implements Serializable {
	/**
	 * Known parameter names; Report compares them against name by substring rather than equality.
	 */
	public static final String NAME_VEHICLE_ID = "VehicleID";
	public static final String NAME_VEHICLE_REGISTRATION = "VehicleRegistration";
	public static final String NAME_START_DATE = "StartDate";
	public static final String NAME_END_DATE = "EndDate";
	public static final String NAME_LOGIN_ID = "LoginID";
	public static final String NAME_STATUS = "Status";
	public static final String NAME_DETAIL = "Detail";
	public static final String NAME_TRIP_CHECK = "TripLogCheck";
	public static final String NAME_LOCAL_TIME = "LocalTime";

	@JSONUtil.field(type = JSONUtil.FieldType.INTEGER, value = "ReportParameterID")
	public int id;

	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "ParameterName")
	public String name;

	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "ParameterDescription")
	public String description;

	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "ParameterType")
	public String paramType;

	/**
	 * Starts as "0", so a parameter nobody sets still carries that value when serialized.
	 */
	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "ParameterValue")
	public String value = "0";

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
