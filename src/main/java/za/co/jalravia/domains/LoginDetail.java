package za.co.jalravia.domains;

import org.json.JSONObject;

public class LoginDetail {
	private String authToken;
	
	public LoginDetail(JSONObject aResult) {
		// Token is read from the "d" key of the login response.
		this.authToken = aResult.optString("d");
	}
	
	public boolean isSuccessful() {
		// optString yields an empty string when the token is missing
		return this.authToken != null && this.authToken.length() > 0;
	}
	
	public String getAuthToken() {
		return this.authToken;
	}
}
