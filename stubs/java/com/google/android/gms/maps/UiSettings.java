// Stand-in for Google Play services maps' UiSettings: the flags are kept, as the stand-in has no gestures.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean gestures_enabled = true;
	private boolean zoom_controls_enabled = true;

	public void setAllGesturesEnabled(boolean enabled) {
		gestures_enabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoom_controls_enabled = enabled;
	}
}
