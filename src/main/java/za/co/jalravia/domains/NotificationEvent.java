/*
 * One notification rule parsed from JSON. It holds a name, the cellphone and email contacts, an
 * active flag, an integer location setting, the NotifyAlias, NotifyGroup, NotifyTag and
 * NotifyRegistration flags and a position index.
 */
package za.co.jalravia.domains;

import java.io.Serializable;

import za.co.jalravia.utils.JSONUtil;

public class NotificationEvent implements Serializable {

	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "NotificationName")
	public String name;

	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "CellphoneNumber")
	public String cellNumber;

	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "EmailAddress")
	public String email;

	@JSONUtil.field(type = JSONUtil.FieldType.BOOLEAN, value = "IsActive")
	public boolean isActive;

	@JSONUtil.field(type = JSONUtil.FieldType.INTEGER, value = "NotifyLocation")
	public int notifyLocation;

	@JSONUtil.field(type = JSONUtil.FieldType.BOOLEAN, value = "NotifyAlias")
	public boolean notifyAlias;

	@JSONUtil.field(type = JSONUtil.FieldType.BOOLEAN, value = "NotifyGroup")
	public boolean notifyGroup;

	@JSONUtil.field(type = JSONUtil.FieldType.BOOLEAN, value = "NotifyTag")
	public boolean notifyTag;

	@JSONUtil.field(type = JSONUtil.FieldType.BOOLEAN, value = "NotifyRegistration")
	public boolean notifyRegistration;

	@JSONUtil.field(type = JSONUtil.FieldType.INTEGER, value = "PositionIndex")
	public int position;

	public NotificationEvent() {

	}

	/**
	 * Fills only position, name, email and cell number; isActive and the four notify flags stay
	 * false and notifyLocation stays 0.
	 */
	public NotificationEvent(int position, String name, String email,
			String cellNumber) {
		this.position = position;
		this.name = name;
		this.email = email;
		this.cellNumber = cellNumber;
	}
}
