/*
 * Holds a set of assistance phone numbers. Each is read from the JSON string field named in its
 * annotation and exposed through a getter.
 */
package za.co.jalravia.domains;

import za.co.jalravia.utils.JSONUtil;

public class EmergencyNumbersSet {
	
	public enum Key{
		Emergency_Medical_Assistance,
		Road_Side_Assistance,
		Emergency_Recovery_Assistance,
		Personal_Concierge,
		Roadside_and_Medical,
		Customer_Assistance
		;
		
		/**
		 * Built from the constant name by turning underscores into spaces; for example,
		 * Road_Side_Assistance gives "Road Side Assistance", the same text as the matching field
		 * annotation.
		 */
		public final String jsonKey = name().replace('_', ' ');
	}

	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "Emergency Medical Assistance")
	private String medical;

	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "Road Side Assistance")
	private String roadSide;

	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "Emergency Recovery Assistance")
	private String recovery;

	/**
	 * Only the last three fields carry canBeIgnored = true; the first three do not.
	 */
	@JSONUtil.field(type = JSONUtil.FieldType.STRING, canBeIgnored = true, value = "Personal Concierge")
	private String personalConcierge;

	@JSONUtil.field(type = JSONUtil.FieldType.STRING, canBeIgnored = true, value = "Roadside and Medical")
	private String roadsideAndMedical;
	
	@JSONUtil.field(type = JSONUtil.FieldType.STRING, canBeIgnored = true, value = "Customer Assistance")
	private String customerAssistance;

	public EmergencyNumbersSet() {
	}

	/**
	 * Takes recovery first, so the argument order differs from the field order; callers pass
	 * medical second and roadside third.
	 */
	public EmergencyNumbersSet(String recovery, String medical,
			String roadSide, String personalConcierge,
			String roadsideAndMedical, String customerAssistance) {
		this.medical = medical;
		this.roadSide = roadSide;
		this.recovery = recovery;
		this.personalConcierge = personalConcierge;
		this.roadsideAndMedical = roadsideAndMedical;
		this.customerAssistance = customerAssistance;
	}

	public String getMedicalAssistanceNumber() {
		return medical;
	}

	public String getRecoveryAssistanceNumber() {
		return recovery;
	}

	public String getRoadsideAssistanceNumber() {
		return roadSide;
	}

	public String getPersonalConciergeNumber() {
		return personalConcierge;
	}

	public String getRoadsideAndMedicalNumber() {
		return roadsideAndMedical;
	}
	
	public String getCustomerAssistance() {
		return customerAssistance;
	}
}
