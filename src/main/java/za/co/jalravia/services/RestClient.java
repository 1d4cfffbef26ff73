/*
 * Builds and runs HTTP GET and POST requests with the Apache HttpClient and turns every outcome
 * into a WebServiceResponse instead of throwing. The static get and post helpers first check the
 * device's active network and, when there is none, return a failed response carrying the
 * no-internet string. Otherwise they build an instance holding either query pairs or a body entity
 * and call the matching instance method. Both instance methods go through executeRequest, which
 * creates a fresh client with fixed timeouts for each call, passes the reply to the response
 * handler and shuts the connection manager down afterwards.
 */
package za.co.jalravia.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import za.co.jalravia.R;
import za.co.jalravia.TrackerApplication;

/**
 * Reusable generic object to perform REST calling.
 */
public class RestClient {

	///////////////////////////////////////////////////////////////////////////////////////////////
	////////// REQUEST ////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////

	// Constants
	private static final int CONNECTION_TIMEOUT = 15 * 1000;
	/**
	 * Both values are milliseconds: 15 s to establish the connection, then up to 45 s of waiting
	 * for data on each read.
	 */
	private static final int SO_TIMEOUT = 45 * 1000;

	public static boolean checkIfInternetConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) TrackerApplication.INSTANCE
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// A null NetworkInfo means no active network; isConnectedOrConnecting also accepts a
		// network that is still coming up, so the request may still fail on the timeouts.
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	// Members
	private String url;
	/**
	 * Only one of params and postEntity is set, depending on which constructor ran; the other
	 * stays null.
	 */
	private List<BasicNameValuePair> params;
	private ByteArrayEntity postEntity;

	// Response
	private static final ResponseHandler<WebServiceResponse> DEFAULT_RESPONSE_HANDLER = new ResponseHandler<WebServiceResponse>() {
		@Override
		public WebServiceResponse handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			// Get the response returned by the web service.
			final HttpEntity entity = response.getEntity();
			// With no entity the status code is never examined and the call is reported as a fixed
			// communication failure.
			if (entity == null) {
				return new WebServiceResponse(new Exception(
						"Could not communicate with Tracker."));
			}

			WebServiceResponse webServiceResponse;
			final int responseCode = response.getStatusLine().getStatusCode();
			// Accepts 200 through 299 inclusive; for example a 302 reply becomes the error message
			// "302 - Found".
			if (responseCode >= HttpStatus.SC_OK
					&& responseCode < HttpStatus.SC_MULTIPLE_CHOICES) {
				// The UTF-8 body is handed to the String constructor, which parses the JSON and
				// can still mark the response as failed.
				final String value = EntityUtils.toString(entity, HTTP.UTF_8);
				webServiceResponse = new WebServiceResponse(value);

			} else {
				final String errorMessage = responseCode
						+ " - "
						+ response.getStatusLine().getReasonPhrase();
				webServiceResponse = new WebServiceResponse(new Exception(
						errorMessage));
			}
			return webServiceResponse;
		}
	};
	/**
	 * Each instance starts with the shared stateless default handler; setResponseHandler replaces
	 * it only for this instance and returns this so calls can be chained.
	 */
	private ResponseHandler<WebServiceResponse> responseHandler = DEFAULT_RESPONSE_HANDLER;

	public RestClient(String url, List<BasicNameValuePair> params) {
		this.url = url;
		this.params = params;
	}

	public RestClient(String url, ByteArrayEntity postEntity) {
		this.url = url;
		this.postEntity = postEntity;
	}

	/**
	 * With no pairs passed, Arrays.asList yields an empty list, so get() appends no query string.
	 */
	public static WebServiceResponse get(String url, BasicNameValuePair... params) {
		WebServiceResponse result = null;
		if (!checkIfInternetConnection()) {
			result = new WebServiceResponse(new Exception(
					TrackerApplication.INSTANCE
							.getString(R.string.error_no_internet)));

		} else {
			final RestClient restClient = new RestClient(url,
					Arrays.asList(params));
			result = restClient.get();
		}
		return result;

	}

	public static WebServiceResponse post(String url, ByteArrayEntity params) {
		WebServiceResponse result = null;
		if (!checkIfInternetConnection()) {
			result = new WebServiceResponse(new Exception(
					TrackerApplication.INSTANCE
							.getString(R.string.error_no_internet)));

		} else {
			final RestClient restClient = new RestClient(url, params);
			result = restClient.post();
		}
		return result;
	}

	// Setters
	public RestClient setResponseHandler(
			ResponseHandler<WebServiceResponse> aResponseHandler) {
		this.responseHandler = aResponseHandler;
		return this;
	}

	public WebServiceResponse get() {
		String encodedParams = "";
		// For example, pairs a=1 and b="x y" produce "?a=1&b=x+y" appended to the url.
		if (!params.isEmpty()) {
			encodedParams = "?" + URLEncodedUtils.format(params, HTTP.UTF_8);
		}

		try {
			// The full URL, query included, is written to the verbose log.
			Log.v("HTTP CALLS", url + encodedParams);
		} catch (Exception e) {
			// Don't trace or display anything.
		}

		final HttpGet get = new HttpGet(url + encodedParams);
		return executeRequest(get, url);
	}

	public WebServiceResponse post() {
		final HttpPost post = new HttpPost(url);
		// Without an entity the POST is sent with an empty body.
		if (postEntity != null) {
			post.setEntity(postEntity);
		}
		return executeRequest(post, url);
	}

	// Does all the stuff to execute a request.
	private WebServiceResponse executeRequest(final HttpUriRequest request,
			String url) {

		final HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams
				.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);

		// A new client is made per request, so no connections or settings are shared between
		// calls.
		final HttpClient httpClient = new DefaultHttpClient(httpParameters);

		WebServiceResponse result;
		// Every exception is caught and wrapped, so callers learn of failure only through
		// isSuccessful().
		try {
			// Try to execute the request and return the built response.
			result = httpClient.execute(request, responseHandler);

		} catch (SocketTimeoutException e) {
			// The timeout exception is wrapped unchanged, so callers can still test its type with
			// instanceof.
			result = new WebServiceResponse(e);

		} catch (Exception ex) {
			result = new WebServiceResponse(ex);
		} finally {
			// Shut down the connection.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

}
