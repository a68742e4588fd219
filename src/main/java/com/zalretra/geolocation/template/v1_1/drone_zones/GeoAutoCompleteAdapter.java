/*
 * Feeds a place-search drop-down with up to ten geocoded matches for the typed text. The Filter's
 * performFiltering runs findLocations off the main thread, and findLocations blocks on a latch
 * until the Geocoder listener answers. On a match, publishResults replaces resultList on the main
 * thread, and getCount, getItem and getView all read that list. Rows are inflated from one layout
 * and reused whenever the list passes back a convertView.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Its filter asks the Geocoder for places matching the typed text. It waits for the answer on
 * the filter's worker thread.
 */
public class GeoAutoCompleteAdapter extends BaseAdapter implements Filterable {
	private static final int MAX_RESULTS = 10;
	private Context mContext;
	private Geocoder geocoder;
	/**
	 * Replaced as a whole, not appended to, each time a filter pass returns matches. It starts
	 * empty, so getCount is 0 before the first search.
	 */
	private List<GeoSearchResult> resultList = new ArrayList<GeoSearchResult>();

	public GeoAutoCompleteAdapter(Context context) {
		mContext = context;
		geocoder = new Geocoder(context, Locale.getDefault());
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public GeoSearchResult getItem(int index) {
		return resultList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.geo_search_result_item, parent, false);
		}

		// getAddress must yield at least two strings: index 0 fills the header line and index 1
		// the text line below it.
		String[] result = getItem(position).getAddress();
		((TextView) convertView.findViewById(R.id.geo_search_result_header)).setText(result[0]);
		((TextView) convertView.findViewById(R.id.geo_search_result_text)).setText(result[1]);
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint leaves count at 0, which publishResults treats the same as no
				// match.
				if (constraint != null) {
					List<GeoSearchResult> locations = findLocations(constraint.toString());
					filterResults.values = locations;
					filterResults.count = locations.size();
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// With no matches the previous list is kept, and the adapter reports itself
				// invalidated rather than changed.
				if (results != null && results.count > 0) {
					resultList = (List<GeoSearchResult>) results.values;
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}
			}};
	}

	private List<GeoSearchResult> findLocations(String query_text) {
		final List<GeoSearchResult> geo_search_results = new ArrayList<GeoSearchResult>();
		// It has a single count, so whichever of onGeocode or onError runs first releases the wait
		// below.
		final CountDownLatch answered = new CountDownLatch(1);

		geocoder.getFromLocationName(query_text, MAX_RESULTS, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				for(Address address : addresses) {
					geo_search_results.add(new GeoSearchResult(address));
				}
				answered.countDown();
			}

			@Override
			public void onError(String error_message) {
				Log.v("geo_lookup_error", String.valueOf(error_message));
				answered.countDown();
			}
		});

		try {
			// If the thread is interrupted, the method logs the interruption and returns whatever
			// the listener has added by then.
			answered.await();
		} catch (InterruptedException e) {
			Log.v("geo_lookup_error", e.toString());
		}

		return geo_search_results;
	}
}
