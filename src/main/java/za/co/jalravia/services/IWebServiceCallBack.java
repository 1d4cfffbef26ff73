/*
 * Callback contract for web calls: a result arrives as an object or an array, tagged with the
 * method name.
 */
package za.co.jalravia.services;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IWebServiceCallBack {

    public void onWebCallComplete(String method, JSONObject responseObject);
    public void onWebCallComplete(String method, JSONArray responseArray);
    public void onWebCallError(String method, Exception e);
    public void onWebSessionTimeOut();
}// end interface
