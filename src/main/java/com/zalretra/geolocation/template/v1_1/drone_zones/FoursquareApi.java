/*
 * Builds Foursquare request URLs and queues GET requests on the shared Volley queue. The base URL,
 * client credentials and API version come from string resources. Every URL carries them as its
 * first query parameters, followed by the caller's parameters.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareApi {
  
  private String BASE_URL;
  public String client_id;
  private String client_secret;
  private String version = "20140324";
  private static final String limit = "100";
   
  public FoursquareApi(Context context) {
	BASE_URL = context.getResources().getString(R.string.foursquare_api_base_url); 
	client_id = context.getResources().getString(R.string.foursquare_api_client_id); 
	client_secret = context.getResources().getString(R.string.foursquare_api_client_secret);
	// Overrides the field's initial version value, so the resource value is what gets sent.
	version = context.getResources().getString(R.string.foursquare_api_version);
  }
  
  public String getAbsoluteUrl(String relativeUrl) {
      // "/venues/search" becomes the base URL plus "/venues/search?client_id=", the credentials
      // and "&v=", so later parameters must start with "&".
      return BASE_URL + relativeUrl + "?client_id=" + client_id + "&client_secret=" + client_secret + "&v=" + version;
  }
  
  public void get(String url, JSONObject params, Context context, Response.Listener<JSONObject> responseHandler, Response.ErrorListener errorHandler) {
	  try {
		  RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
		  
		  String request_url = getAbsoluteUrl(url);
		  JSONArray keys = params.names();
		  // Each value is URL-encoded as UTF-8, so a query "a b" is sent as "a+b". Keys are
		  // appended unencoded, in the order names() returns them. An exception on any key ends
		  // the method before the request is queued.
		  for(int i=0; i < keys.length(); i++) {
			  request_url += "&" + keys.getString(i) + "=" + URLEncoder.encode(params.getString(keys.getString(i)), "UTF-8").toString();
		  }
		  
	        JsonObjectRequest jsObjRequest = new JsonObjectRequest
	        	(Request.Method.GET, request_url, params, responseHandler, errorHandler);
	        
		   	queue.add(jsObjRequest);
		   	
	  } catch (JSONException e) {
		e.printStackTrace();
	  } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	  }
  }

}
