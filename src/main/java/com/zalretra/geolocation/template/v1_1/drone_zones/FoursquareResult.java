/*
 * Holds one Foursquare venue: its id, name, map position and joined address text.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import com.google.android.gms.maps.model.LatLng;

public class FoursquareResult {
	
	private String foursquare_id;
	private String address;
	private String name;
	private LatLng position;
	
	public FoursquareResult(String foursquare_id, String name, LatLng position, String address){
		this.foursquare_id = foursquare_id;
		this.name = name;
		this.position = position;
		this.address = address;
	}
	
	public String getFoursquareId() {
		return this.foursquare_id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public LatLng getPosition() {
		return this.position;
	}
	
	/**
	 * Returns {name, address} in the two-slot form that the autocomplete adapter's getView reads
	 * as header and body.
	 */
	public String[] getAddress() {
		String[] display_address = {name, this.address};
		return display_address;
	}
	
	/**
	 * Yields the name followed by ", " even when the address is empty.
	 */
	public String toString() {
		return this.name + ", " + this.address;
	}
	
	
}
