/*
 * Lets the user find a venue near a given map position through a search box that suggests results
 * as they type, then hands the choice to the next screen and closes itself. Picking a suggestion
 * sends its name, id, position and address to AddVenuePreviewActivity with the name locked.
 * Pressing the not-found button instead sends the typed text and the incoming position and zoom to
 * LocationPickerActivity. The starting latitude and longitude arrive as string extras and are
 * parsed before the adapter gets them as the search centre.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;

public class AddVenueActivity extends Activity {

	private FoursquareAutoCompleteAdapter foursquare_adapter;
	private FoursquareAutoCompleteTextView foursquare_autocomplete;
	private ImageView foursquare_autocomplete_clear;
	private ProgressBar foursquare_search_progress_bar;
	private Button location_picker_btn;

	/**
	 * Suggestions are requested only once at least two characters are typed.
	 */
	private Integer THRESHOLD = 2;
	private Float zoom_level;
	private Double latitude;
	private Double longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_venue);

		location_picker_btn = (Button) findViewById(R.id.add_venue_not_found);
		foursquare_autocomplete_clear = (ImageView)findViewById(R.id.add_venue_foursquare_autocomplete_clear);
		foursquare_search_progress_bar = (ProgressBar) findViewById(R.id.add_venue_foursquare_loading_indicator);
		foursquare_autocomplete = (FoursquareAutoCompleteTextView) findViewById(R.id.add_venue_foursquare_autocomplete);
		
		foursquare_autocomplete_clear.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	foursquare_autocomplete.setText("");
		    	foursquare_autocomplete_clear.setVisibility(View.GONE);
		    }
		});

		Bundle intent_bundle = getIntent().getExtras();

		// The caller must pass latitude and longitude as strings; a missing or non-numeric value
		// makes parseDouble throw here.
		latitude = Double.parseDouble(intent_bundle.getString("latitude"));
		longitude = Double.parseDouble(intent_bundle.getString("longitude"));
		zoom_level = intent_bundle.getFloat("zoom_level");

		foursquare_adapter = new FoursquareAutoCompleteAdapter(this);
		foursquare_adapter.setPosition(new LatLng(latitude, longitude));
		foursquare_autocomplete.setThreshold(THRESHOLD);
		foursquare_autocomplete.setAdapter(foursquare_adapter);
		foursquare_autocomplete.setLoadingIndicator(foursquare_search_progress_bar);
		foursquare_autocomplete.setClearBtn(foursquare_autocomplete_clear);

		foursquare_autocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

				FoursquareResult search_result = (FoursquareResult) listView.getAdapter().getItem(position);

				Intent i = new Intent(getApplicationContext(), AddVenuePreviewActivity.class);
				i.putExtra("name", search_result.getName());
				i.putExtra("foursquare_id", search_result.getFoursquareId());
				i.putExtra("latitude", search_result.getPosition().latitude);
				i.putExtra("longitude", search_result.getPosition().longitude);
				// Only the second entry of the result's address array is forwarded as the address.
				i.putExtra("address", search_result.getAddress()[1]);
				i.putExtra("can_edit_name", false);
				startActivity(i);
				// finish() removes this screen, so Back from the next one does not return to the
				// search.
				finish();
			}
		});

		location_picker_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), LocationPickerActivity.class);
				i.putExtra("venue_name", foursquare_autocomplete.getText().toString());
				i.putExtra("latitude", latitude);
				i.putExtra("longitude", longitude);
				i.putExtra("zoom_level", zoom_level);
				startActivity(i);
				// Same as above: the picker replaces this screen rather than stacking on it.
				finish();
			}
		});
	}
}
