/*
 * Shows a map centred on the position and zoom passed in. When done is tapped, it sends the
 * camera's current centre to AddVenuePreviewActivity as the venue's coordinates, with the name
 * left editable.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Lets the user place a venue that Foursquare doesn't list: the map's centre is the spot.
 */
public class LocationPickerActivity extends FragmentActivity {

	private GoogleMap map;
	/**
	 * Carried unchanged from the incoming Intent to the preview.
	 */
	private String venue_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_picker);

		// getExtras must not be null. An absent latitude, longitude or zoom_level reads as 0 from
		// the Bundle.
		Bundle intent_bundle = getIntent().getExtras();
		venue_name = intent_bundle.getString("venue_name");

		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_picker_map)).getMap();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(intent_bundle.getDouble("latitude"), intent_bundle.getDouble("longitude")), intent_bundle.getFloat("zoom_level")));

		findViewById(R.id.location_picker_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LatLng target = map.getCameraPosition().target;

				Intent i = new Intent(getApplicationContext(), AddVenuePreviewActivity.class);
				i.putExtra("venue_name", venue_name);
				i.putExtra("latitude", target.latitude);
				i.putExtra("longitude", target.longitude);
				i.putExtra("can_edit_name", true);
				startActivity(i);
				// Finishing drops the picker, so going back from the preview does not return to
				// it.
				finish();
			}
		});
	}
}
