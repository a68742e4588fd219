// Stand-in for Google Play services maps' BitmapDescriptor: names the drawable a marker would show.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resource_id;

	BitmapDescriptor(int resource_id) {
		this.resource_id = resource_id;
	}
}
