/*
 * Supplies Foursquare venue suggestions to an autocomplete view. The filter's background step
 * stores the typed text. findLocations then builds a venues/search URL from that text and the
 * position given to setPosition, queues it on the shared Volley queue and blocks on a future until
 * the JSON reply arrives. Venues become FoursquareResult items, which publishResults swaps in on
 * the UI thread. getView draws each item with the query text bolded in its name and address.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private static final int MAX_RESULTS = 10;
    private Context mContext;
    /**
     * Replaced only by publishResults when a search returns at least one venue; an empty search
     * leaves the previous list in place.
     */
    private List<FoursquareResult> resultList = new ArrayList<FoursquareResult>();
    private FoursquareApi foursquare_api;
    /**
     * Last filter text. findLocations sends it and getView bolds it, so both follow the most
     * recent search.
     */
    private String query;
    /**
     * Must be set before any filtering, because findLocations reads its latitude and longitude for
     * the ll parameter.
     */
    private LatLng position;
    
    public FoursquareAutoCompleteAdapter(Context context) {
        mContext = context;
        foursquare_api = new FoursquareApi(context);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public FoursquareResult getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public void setPosition(LatLng position) {
    	this.position = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.geo_search_result_item, parent, false);
        }
        
        // Index 0 is the venue name and index 1 the joined address, which is empty for venues with
        // at most one address line.
        String[] result = getItem(position).getAddress();
        // String.replace is case-sensitive and marks every match. With query "cafe", "Blue cafe"
        // becomes "Blue <b>cafe</b>", while "Cafe Blue" stays plain.
        String feature_address = result[0].replace(query, "<b>" + query + "</b>");
        String body_address = result[1].replace(query, "<b>" + query + "</b>");
        ((TextView) convertView.findViewById(R.id.geo_search_result_header)).setText(Html.fromHtml(feature_address));
        ((TextView) convertView.findViewById(R.id.geo_search_result_text)).setText(Html.fromHtml(body_address));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                	query = constraint.toString();
                    List<FoursquareResult> locations = findLocations(mContext, constraint.toString());
                    // Assign the data to the FilterResults
                    filterResults.values = locations;
                    filterResults.count = locations.size();
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero results call notifyDataSetInvalidated without clearing resultList.
                if (results != null && results.count > 0) {
                    resultList = (List<FoursquareResult>) results.values;
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
        return filter;
    }

    private List<FoursquareResult> findLocations(Context context, String query_text) {
        List<FoursquareResult> geo_search_results = new ArrayList<FoursquareResult>();
    	
        JSONObject params = new JSONObject();

        try {

        	// Sends the query field that performFiltering set just before this call. limit and the
        	// comma-joined ll go out as strings.
        	params.put("query", query);
			params.put("limit", "50");
			params.put("ll", position.latitude + "," + position.longitude);

        } catch(JSONException e) {
			e.printStackTrace();
		}
		
		String request_url = foursquare_api.getAbsoluteUrl("/venues/search");

		JSONArray keys = params.names();
		       
		for(int i=0; i < keys.length(); i++) {
			try {
				request_url += "&" + keys.getString(i) + "=" + URLEncoder.encode(params.getString(keys.getString(i)), "UTF-8").toString();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

    	JSONObject response;
    	
    	// The future acts as both listener and error listener. get() returns the parsed reply, or
    	// throws ExecutionException wrapping the Volley error.
    	RequestFuture<JSONObject> future = RequestFuture.newFuture();
	    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, request_url, params, future, future);
	    
	    RequestQueue queue = VolleySingleton.getInstance(context).getRequestQueue();
	    queue.add(request);
    	
    	try {
        	
    		response = future.get();
    	  	
        	JSONArray venues = response.getJSONObject("response").getJSONArray("venues");
        	
            for(int i = 0; i < venues.length(); i++) {
            	JSONObject venue = venues.getJSONObject(i);
            	
            	String venue_address = "";
            	
            	// Only venues with two or more formattedAddress lines get an address. For example,
            	// ["12 Main St", "Springfield"] joins to "12 Main St, Springfield, ", and the cut
            	// at the last comma leaves "12 Main St, Springfield".
            	if(venue.getJSONObject("location").getJSONArray("formattedAddress").length() > 1) {
            		for(int x=0; x < venue.getJSONObject("location").getJSONArray("formattedAddress").length(); x++) {
            			venue_address += venue.getJSONObject("location").getJSONArray("formattedAddress").getString(x) + ", ";
            		}
	            	
	                int last_index = venue_address.lastIndexOf(",");
	                if(last_index > 0) {
	                	venue_address = venue_address.substring(0, last_index);
	                }
            	}
            	
                // A venue without location, lat or lng throws JSONException, which ends the loop.
                // The venues already added are still returned by the final return.
                geo_search_results.add(new FoursquareResult(
                		venue.getString("id"), venue.getString("name"), new LatLng(venue.getJSONObject("location").getDouble("lat"), venue.getJSONObject("location").getDouble("lng")), venue_address
                ));
            }
    	    
            return geo_search_results;
            
    		} catch (InterruptedException e) {
    			Log.v("foursquare_lookup_error", e.toString());
    		} catch (ExecutionException e) {
    			Log.v("foursquare_lookup_error", e.toString());
    		} catch (JSONException e) {
    			e.printStackTrace();
    			Log.v("foursquare_lookup_error", e.toString());
    		}
    		
    	return geo_search_results;
    }
    
}
