/*
 * Wraps the app's JSON API over Volley. Each instance reads the server address, API key and client
 * secret from string resources, builds a full URL for a relative path and queues a request on the
 * shared request queue. Responses and errors go straight to the listeners the caller passes, and
 * nothing is returned. Login, reset and register use a short URL directly under the server
 * address, while every other path is placed under the app type and app identifier.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
	
	private String url;
	
	public String BASE_URL;
	public String api_key;
	public String client_secret;
	
	private static final int DEFAULT_TIMEOUT = 20000;
    
	/**
	 * Request code used by activities when they start LoginActivity for a result.
	 */
	public static final int LOGIN_REQUEST = 101;
	 
	public Api(Context context) {

		url = context.getResources().getString(R.string.api_url);
		BASE_URL = context.getResources().getString(R.string.api_base_url);
		api_key= context.getResources().getString(R.string.api_key);
		client_secret= context.getResources().getString(R.string.api_client_secret);
	}

	public void get(String url, JSONObject params, Context context, Response.Listener<JSONObject> responseHandler, Response.ErrorListener errorHandler) {

		try {
			RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();

	    	String request_url = getAbsoluteUrl(url, context);
	    	
	    	// Appends each parameter as key=value& and then drops the last character. For example,
	    	// params {a:1, b:2} on /x give .../x/?a=1&b=2. params must hold at least one key,
	    	// since names() returns null for an empty JSONObject.
	    	request_url = request_url + "?";
	    	
	    	JSONArray keys = params.names();
	    	
	    	for (int i = 0; i < keys.length (); i++) {
	    	    request_url = request_url + keys.getString(i) + "=" + params.getString(keys.getString(i)) + "&";
	    	}
	    	
	    	request_url = request_url.substring(0, request_url.length() - 1);
			
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, request_url, params, responseHandler, errorHandler);
			
			queue.add(jsObjRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void getDirect(String url, JSONObject params, Context context, Response.Listener<JSONObject> responseHandler, Response.ErrorListener errorHandler) {

		try {
			RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();

	    	// Same as get, but the URL is built with getAuthUrl, without the app type and
	    	// identifier.
	    	String request_url = getAuthUrl(url);
	    	
	    	request_url = request_url + "?";
	    	
	    	JSONArray keys = params.names();
	    	
	    	for (int i = 0; i < keys.length (); i++) {
	    	    request_url = request_url + keys.getString(i) + "=" + params.getString(keys.getString(i)) + "&";
	    	}
	    	
	    	request_url = request_url.substring(0, request_url.length() - 1);
			
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, request_url, params, responseHandler, errorHandler);
			
			queue.add(jsObjRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void post(String url, JSONObject params, Context context, Response.Listener<JSONObject> responseHandler, Response.ErrorListener errorHandler) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		
        String request_url = "";
        
        // Only these three exact paths take the short auth URL; any other string, including one
        // with a trailing slash, goes under the app path.
        if(url.equals("/auth/login") || url.equals("/auth/reset") || url.equals("/auth/register")) {
        	request_url = getAuthUrl(url);
        } else {
        	request_url = getAbsoluteUrl(url, context);
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, request_url, params, responseHandler, errorHandler);
        
        queue.add(jsObjRequest);
	}
	
	public void postMultipart(String url, Map<String, String> params, File file, Context context, Response.Listener<JSONObject> responseHandler, Response.ErrorListener errorHandler) {

		RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		
        String request_url = "";
        
        if(url.equals("/auth/login") || url.equals("/auth/reset") || url.equals("/auth/register")) {
        	request_url = getAuthUrl(url);
        } else {
        	request_url = getAbsoluteUrl(url, context);
        }

        // Same URL choice as post, but MultiPartRequest builds the body from the string map and
        // the file.
        MultiPartRequest jsObjRequest = new MultiPartRequest(Request.Method.POST, request_url, params, file, responseHandler, errorHandler);
        
        queue.add(jsObjRequest);
	}
	
	private String getAuthUrl(String relativeUrl) {
		// For example, /auth/login becomes the api_url value followed by /auth/login/.
		return url + relativeUrl + "/";
	}

	public String getAbsoluteUrl(String relativeUrl, Context context) {
		
		String app_identifier = context.getResources().getString(R.string.app_identifier);
		String app_type = context.getResources().getString(R.string.app_type);
		
		// For example, /add_venue becomes api_url/app_type/app_identifier/add_venue/, so
		// relativeUrl must start with a slash; both parts are read from resources on every call.
		return url + "/" + app_type + "/" + app_identifier + relativeUrl + "/";
	}
	
	public static String sha1(String s) {
		
		MessageDigest digest=null;
    	
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
    	
		digest.reset();
    	byte[] data = digest.digest(s.getBytes());
    	
    	// SHA-1 gives 20 bytes, so the format is %040X. The digest is read as a positive
    	// BigInteger, printed as hex and left-padded with zeros to 40 digits, then lowercased with
    	// an English locale so the device's locale cannot change it.
    	String result = String.format("%0" + (data.length*2) + "X", new BigInteger(1, data));
    	
    	return result.toLowerCase(Locale.ENGLISH);
	}
}
