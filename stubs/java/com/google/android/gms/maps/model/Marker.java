// Stand-in for Google Play services maps' Marker: one marker, listed by the map stand-in as a plain row.
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions options;
	private final Runnable on_change;
	private boolean info_window_shown = false;

	public Marker(MarkerOptions options, Runnable on_change) {
		this.options = options;
		this.on_change = on_change;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public boolean isInfoWindowShown() {
		return info_window_shown;
	}

	public void showInfoWindow() {
		info_window_shown = true;
		on_change.run();
	}
}
