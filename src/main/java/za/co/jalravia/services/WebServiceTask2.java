package za.co.jalravia.services;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class to perform a web service call (in a background thread).
 * If you need to specify a timeout, ProgressDialog, etc., override the appropriate {@link AsyncTask} methods.
 */
public abstract class WebServiceTask2 extends AsyncTask<Void, Void, WebServiceResponse> {
	/**
	 * One MobiService instance is shared by every task in the process.
	 */
	private static final MobiService MOBI_SERVICE = new MobiService();

	/**
	 * Called on a background thread
	 */
	@Override
	protected final WebServiceResponse doInBackground(Void... noParams) {
		// Marked final so subclasses supply work only through call().
		return call(MOBI_SERVICE);
	}

	protected abstract WebServiceResponse call(MobiService mobiService);

	/**
	 * Calls the appropriate result callback on the UI thread.
	 */
	@Override
	protected void onPostExecute(WebServiceResponse result) {
		// The dispatch mirrors WebServiceTask: a success with no JSON calls neither onSuccess
		// method, and session expiry takes precedence over onError.
		if (result.isSuccessful()) {
			if (result.hasJSONObjectResponse()) {
				onSuccess(result.getJSONObjectResponse());
			} else if (result.hasJSONArrayResponse()) {
				onSuccess(result.getJSONArrayResponse());
			}
		} else if (result.isSessionExpired()) {
			onSessionExpired();
		} else {
			// getError() is safe here because the response is unsuccessful and not expired; every
			// unsuccessful constructor path stores an exception.
			onError(result.getError());
		}
	}

	/** Called when an error occurs communicating with the server. */
	protected abstract void onRequestFailed();

	/**
	 * Work to do on success with an object response.
	 * @param result
	 */
	protected abstract void onSuccess(JSONObject result);

	/**
	 * Work to do on success with an array response.
	 * @param result
	 */
	protected abstract void onSuccess(JSONArray result);

	/**
	 * Work to do on error.
	 */
	protected abstract void onError(Exception ex);

	/**
	 * Work to do on session expired.
	 */
	protected abstract void onSessionExpired();
}
