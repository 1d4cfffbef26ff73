/*
 * AsyncTask that calls a web service method by GET on a background thread and routes the result to
 * an IWebServiceCallBack on the UI thread. The name-value pairs passed to execute become the query
 * string. A progress dialog is shown before the call and cancelled after it when a context was
 * given.
 */
package za.co.jalravia.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.message.BasicNameValuePair;

import za.co.jalravia.TrackerApplication;

public class WebServiceTask extends AsyncTask<BasicNameValuePair, Integer, WebServiceResponse>
{
    private Context applicationContext;
    private ProgressDialog dialog;
    private final String progressBarMessage;
    private final String methodName;
    private final String url;
    private IWebServiceCallBack callBack;

    public WebServiceTask( Context aApplicationContext, IWebServiceCallBack aWebServiceCallHandler, String aProgressDialogMessage, String aMethodName )
    {
        applicationContext = aApplicationContext;
        progressBarMessage = aProgressDialogMessage;
        methodName = aMethodName;
        // Plain concatenation with no separator added, so the base URL must end in whatever
        // separator the method name needs.
        url = TrackerApplication.WEBSERVICE_URL + aMethodName;
        this.callBack = aWebServiceCallHandler;
    }

    @Override
    protected void onPreExecute()
    {
        if (applicationContext != null)
        {
            dialog = ProgressDialog.show( applicationContext, null, progressBarMessage, true );
        }
    }

    @Override
    protected WebServiceResponse doInBackground( BasicNameValuePair... aParameters )
    {
        // A missing network comes back as a failed response, not an exception.
        return RestClient.get( url, aParameters );
    }

    @Override
    protected void onPostExecute( WebServiceResponse result )
    {
        // The dialog exists only when a context was given, matching the check in onPreExecute.
        if (applicationContext != null)
        {
            dialog.cancel();
        }
        if (result.isSuccessful())
        {
            // A successful response holding neither an object nor an array triggers no callback at
            // all.
            if (result.hasJSONObjectResponse())
            {
                callBack.onWebCallComplete( this.methodName, result.getJSONObjectResponse() );
            }
            else if (result.hasJSONArrayResponse())
            {
                callBack.onWebCallComplete( this.methodName, result.getJSONArrayResponse() );
            }
        }
        else if (result.isSessionExpired())
        {
            // Reached only for failed responses, since the session flag is set only alongside an
            // error.
            callBack.onWebSessionTimeOut();
        }
        else
        {
            callBack.onWebCallError( this.methodName, result.getError() );
        }
    }
}
