// Stand-in for Google Play services maps' UiSettings: the stand-in map has no gestures or zoom controls,
// so the settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
