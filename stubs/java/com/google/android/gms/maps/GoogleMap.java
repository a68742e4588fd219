// Stand-in for Google Play services maps' GoogleMap (a map renderer that can't be had here): it keeps the
// camera and the markers and lists each marker as a plain row (title, snippet); a tap on a row acts as a
// tap on that marker's info window. No tiles are drawn.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final UiSettings ui_settings = new UiSettings();
	private CameraPosition camera_position = new CameraPosition(new LatLng(0, 0), 2);
	private final List<Marker> markers = new ArrayList<Marker>();
	private OnInfoWindowClickListener info_window_click_listener;
	private LinearLayout rows;

	private final Runnable render = new Runnable() {
		@Override
		public void run() {
			render();
		}
	};

	public UiSettings getUiSettings() {
		return ui_settings;
	}

	public CameraPosition getCameraPosition() {
		return camera_position;
	}

	public void moveCamera(CameraUpdate update) {
		camera_position = update.position;
		render();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, render);
		markers.add(marker);
		render();
		return marker;
	}

	public void clear() {
		markers.clear();
		render();
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		info_window_click_listener = listener;
	}

	/** Called by SupportMapFragment once its view exists. */
	void attach(LinearLayout rows) {
		this.rows = rows;
		render();
	}

	private void render() {
		if(rows == null) {
			return;
		}
		rows.removeAllViews();
		TextView camera_row = new TextView(rows.getContext());
		camera_row.setText(String.format(Locale.ENGLISH, "Map centre %.5f, %.5f, zoom %.1f",
				camera_position.target.latitude, camera_position.target.longitude, camera_position.zoom));
		rows.addView(camera_row);
		for(final Marker marker : markers) {
			TextView row = new TextView(rows.getContext());
			row.setPadding(16, 16, 16, 16);
			String snippet = marker.getSnippet();
			row.setText(snippet == null || snippet.length() == 0 ? marker.getTitle() : marker.getTitle() + "\n" + snippet);
			if(marker.isInfoWindowShown()) {
				row.setBackgroundColor(Color.rgb(255, 236, 179));
			}
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(info_window_click_listener != null) {
						info_window_click_listener.onInfoWindowClick(marker);
					}
				}
			});
			rows.addView(row);
		}
	}
}
