/*
 * Holds the outcome of one web call: a success flag, the exception on failure, and a parsed JSON
 * object or array. The String constructor trims the body, strips line breaks and parses from
 * whichever of '{' or '[' appears first. A JSON object with an "e" key is treated as a
 * server-reported error, and certain texts in it also flag an expired session. The other
 * constructors record a bare success or a given exception.
 */
package za.co.jalravia.services;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceResponse {
	private boolean successful;
	private Exception exception;

	private JSONObject jsonObject;
	private JSONArray jsonArray;

	private boolean sessionTimeout;

	/**
	 * Successful but holding no JSON, so both has*Response methods return false.
	 */
	public WebServiceResponse() {
		this.exception = null;
		this.successful = true;
	}

	public WebServiceResponse(String aResult) {
		// Starts false; it becomes true only at the end, if no exception was recorded.
		this.successful = false;
		if (aResult == null) {
			exception = new Exception("No Response");
		} else {
			// Reduce the string, and remove all line breaks in the string
			final String reduceString = aResult.trim().replaceAll("\\r|\\n",
					"");
			try {
				// Check the format of the response by examining the
				// JSONArray and JSONObject starting "points"
				final int jsonObjectFirstCurlyPosition = reduceString
						.indexOf('{');
				final int jsonArrayFirstRectanglePosition = reduceString
						.indexOf('[');

				// For example, {"a":[1]} has '{' at 0 and '[' at 6, so it is parsed as an object.
				// If neither bracket occurs, nothing is parsed, yet the response still counts as
				// successful with no JSON. Any text before the bracket is dropped by substring.
				if ((jsonObjectFirstCurlyPosition != -1 && jsonArrayFirstRectanglePosition == -1)
						|| (jsonObjectFirstCurlyPosition != -1 && jsonObjectFirstCurlyPosition < jsonArrayFirstRectanglePosition)) {

					// Make a JSONObject
					jsonObject = new JSONObject(reduceString
							.substring(jsonObjectFirstCurlyPosition));

					// Check if there's an error
					if (jsonObject.has("e")) {
						final String error = jsonObject.optString("e", "");
						exception = new Exception(error);
						// This is the only place sessionTimeout is set, and it is always set
						// together with an exception.
						sessionTimeout = error.contains("Permission denied")
								|| error.contains("Token session has expired.");
						// Returning here skips the final assignment, so successful stays false.
						return;
					}
				} else if ((jsonArrayFirstRectanglePosition != -1 && jsonObjectFirstCurlyPosition == -1)
						|| (jsonArrayFirstRectanglePosition != -1 && jsonObjectFirstCurlyPosition > jsonArrayFirstRectanglePosition)) {

					// Make a JSONArray
					jsonArray = new JSONArray(reduceString
							.substring(jsonArrayFirstRectanglePosition));
				}

			} catch (JSONException json) {
				// The parser's own message is replaced by a fixed one.
				exception = new Exception("Invalid Response");
			}
			// If not Exception was raised, mark as successful
			successful = exception == null;
		}
	}

	public WebServiceResponse(Exception ex) {
		exception = ex;
		successful = false;
	}

	/**
	 * Chosen for IOException subclasses such as SocketTimeoutException; it behaves the same as the
	 * Exception constructor.
	 */
	public WebServiceResponse(IOException aIoException) {
		exception = aIoException;
		successful = false;
	}

	public Exception getError() {
		// Throws for a successful response, so check isSuccessful() first.
		if (exception == null) {
			throw new IllegalStateException(
					"Use isSuccessful() beforehand to check if this reponse contains an exception!");
		}
		return exception;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public boolean hasJSONObjectResponse() {
		return isSuccessful() && jsonObject != null;
	}

	public boolean hasJSONArrayResponse() {
		return isSuccessful() && jsonArray != null;
	}

	public JSONObject getJSONObjectResponse() {
		return jsonObject;
	}

	public JSONArray getJSONArrayResponse() {
		return jsonArray;
	}

	public boolean isSessionExpired() {
		return sessionTimeout;
	}

}
