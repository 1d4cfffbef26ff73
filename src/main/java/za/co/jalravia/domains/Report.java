/*
 * A report definition parsed from JSON with its parameter list; callers fill in parameter values
 * before the report is turned back into JSON text.
 */
package za.co.jalravia.domains;

import java.io.Serializable;

import org.json.JSONObject;

import za.co.jalravia.utils.JSONUtil;

public class Report implements Serializable {

	@JSONUtil.field(type = JSONUtil.FieldType.INTEGER, value = "ReportID")
	public int id;

	@JSONUtil.field(type = JSONUtil.FieldType.STRING, value = "ReportName")
	public String name;

	@JSONUtil.field(type = JSONUtil.FieldType.JSONARRAY, value = "ReportParameterList")
	public ReportTypeParameter[] params;

	public void setParameterValue(String name, String value) {
		if (this.params != null && this.params.length > 0) {
			for (ReportTypeParameter rtp : this.params) {
				if (rtp != null) {
					// Matches by substring, so a name such as "Date" sets both StartDate and
					// EndDate. Every match is set, null entries are skipped, and a parameter with
					// a null name throws.
					if (rtp.name.contains(name)) {
						rtp.value = value;
					}
				}
			}
		}
	}

	public boolean containsParameterValue(String name) {
		if (this.params != null && this.params.length > 0) {
			for (ReportTypeParameter rtp : this.params) {
				if (rtp != null) {
					if (rtp.name.contains(name)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public ReportTypeParameter[] getParams() {
		return params;
	}
	
	public String toJSONString() {
		JSONObject retval = new JSONObject();
		// Passes a fresh JSONObject and this report to JSONUtil.unmarshal, then returns the
		// object's text.
		JSONUtil.unmarshal(retval, this);
		return retval.toString();
	}
}
