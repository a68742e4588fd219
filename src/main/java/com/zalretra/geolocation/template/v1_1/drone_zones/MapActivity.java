/*
 * The launcher screen. It loads venues from /venues with the stored session, keeps them in the
 * shared VenueManager and draws one marker per venue, recording each marker's venue id in
 * marker_venue_ids. Tapping an info window opens VenueActivity for result, and a returned
 * venue_id_to_show recentres the map on that marker. An invalid session sends the user to
 * LoginActivity, whose result either reloads the venues or closes this screen. A geocoding search
 * field moves the camera to a picked place, and the add-venue menu item passes the camera position
 * on.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: a marker for each venue, a place search, and the way to add a venue.
 */
public class MapActivity extends FragmentActivity {

	/**
	 * Request code that onActivityResult matches for results coming back from VenueActivity.
	 */
	private static int OPEN_VENUE = 103;
	private static final float VENUE_ZOOM = 16;
	/**
	 * Number of characters the user must type before the search field starts filtering.
	 */
	private Integer THRESHOLD = 2;

	private Api api;
	private SharedPreferences sharedPreferences;
	private VenueManager venue_manager = VenueManager.getInstance();
	private GoogleMap map;
	/**
	 * Rebuilt on every draw_markers, so it holds only the markers currently on the map.
	 */
	private Map<Marker, Integer> marker_venue_ids = new HashMap<Marker, Integer>();

	private DelayAutoCompleteTextView geo_autocomplete;
	private GeoAutoCompleteAdapter geo_adapter;
	private ImageView geo_autocomplete_clear;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		api = new Api(getApplicationContext());
		sharedPreferences = getApplicationContext().getSharedPreferences(getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE);

		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				Intent i = new Intent(getApplicationContext(), VenueActivity.class);
				i.putExtra("id", marker_venue_ids.get(marker));
				// Started for result so that VenueActivity can ask for another venue to be shown
				// through venue_id_to_show.
				startActivityForResult(i, OPEN_VENUE);
			}
		});

		geo_autocomplete = (DelayAutoCompleteTextView) findViewById(R.id.map_search_autocomplete);
		geo_autocomplete_clear = (ImageView) findViewById(R.id.map_search_clear);

		geo_autocomplete_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text also hides the clear button. setClearBtn below hands the same
				// button to the field.
				geo_autocomplete.setText("");
				geo_autocomplete_clear.setVisibility(View.GONE);
			}
		});

		geo_adapter = new GeoAutoCompleteAdapter(this);
		geo_autocomplete.setThreshold(THRESHOLD);
		geo_autocomplete.setAdapter(geo_adapter);
		geo_autocomplete.setLoadingIndicator((ProgressBar) findViewById(R.id.map_search_loading_indicator));
		geo_autocomplete.setClearBtn(geo_autocomplete_clear);

		geo_autocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				GeoSearchResult search_result = geo_adapter.getItem(position);
				// Keeps the current zoom level and only recentres the camera on the picked place.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(search_result.getLatLng(), map.getCameraPosition().zoom));
			}
		});

		get_venues();
	}

	public void get_venues() {
		JSONObject params = new JSONObject();
		try {
			params.put("api_key", api.api_key);
			// Read from the preferences that LoginActivity writes. An empty string is sent when a
			// key is absent.
			params.put("user_id", sharedPreferences.getString("user_id", ""));
			params.put("session_key", sharedPreferences.getString("session_key", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		api.get("/venues", params, getApplicationContext(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject meta = response.getJSONObject("meta");
					// On success, every returned venue is added to the shared VenueManager, and
					// then all markers are redrawn from it.
					if(meta.getString("success").equals("true")) {
						JSONArray venues = response.getJSONArray("data");
						for(int i = 0; i < venues.length(); i++) {
							venue_manager.addVenueFromJSON(venues.getJSONObject(i));
						}
						draw_markers();
					} else if(meta.getString("session_valid").equals("false")) {
						// Reached only when success is not "true". The login result arrives in
						// onActivityResult under Api.LOGIN_REQUEST.
						Intent i = new Intent(getApplicationContext(), LoginActivity.class);
						startActivityForResult(i, Api.LOGIN_REQUEST);
					} else {
						JSONArray errors = response.getJSONArray("errors");
						for(int i = 0; i < errors.length(); i++) {
							Toast.makeText(MapActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("request", error.toString());
				Toast.makeText(MapActivity.this, getString(R.string.toast_general_error), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void draw_markers() {
		// The map and the marker-to-id table are cleared together, so no old marker keeps a venue
		// id.
		map.clear();
		marker_venue_ids.clear();
		for(Venue venue : venue_manager.getAllVenues()) {
			Marker marker = map.addMarker(new MarkerOptions()
				.position(new LatLng(venue.getLat(), venue.getLng()))
				.title(venue.getName())
				.snippet(venue.getFormattedAddress())
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
			marker_venue_ids.put(marker, venue.getId());
		}
	}

	/**
	 * Scans every marker for the id. A match moves the camera there at VENUE_ZOOM and opens its
	 * info window. No match leaves the map as it is.
	 */
	private void show_venue(Integer venue_id) {
		for(Map.Entry<Marker, Integer> entry : marker_venue_ids.entrySet()) {
			if(entry.getValue().equals(venue_id)) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(entry.getKey().getPosition(), VENUE_ZOOM));
				entry.getKey().showInfoWindow();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_map, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.map_add_venue) {
			CameraPosition camera = map.getCameraPosition();
			Intent i = new Intent(getApplicationContext(), AddVenueActivity.class);
			// The coordinates go as strings and the zoom as a float, so AddVenueActivity must read
			// them as those types.
			i.putExtra("latitude", String.valueOf(camera.target.latitude));
			i.putExtra("longitude", String.valueOf(camera.target.longitude));
			i.putExtra("zoom_level", camera.zoom);
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if(requestCode == Api.LOGIN_REQUEST) {
			// A null intent means LoginActivity closed without setting a result, as when the user
			// backs out, and this screen then finishes too.
			if(intent == null || !intent.getBooleanExtra("success", false)) {
				finish();
			} else {
				// A successful login has just stored a fresh session, so the venue request is
				// repeated with it.
				get_venues();
			}
		}

		if(requestCode == OPEN_VENUE && intent != null && intent.hasExtra("venue_id_to_show")) {
			// hasExtra is checked first, so the default of 0 is never used.
			show_venue(intent.getIntExtra("venue_id_to_show", 0));
		}
	}
}
