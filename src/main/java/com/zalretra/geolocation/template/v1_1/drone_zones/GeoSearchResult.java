/*
 * Wraps a platform Address from a geocoder search and formats it either as a header plus body for
 * list rows or as one comma-joined line.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

public class GeoSearchResult {
	
	private Address address;
	
	public GeoSearchResult(Address address){
		this.address = address;
	}
	
	public String[] getAddress() {
		
		String[] display_address = new String[2];
		String address_body = "";
		
		// The header is the feature name, or the first address line when the name is null or
		// empty.
		if(address.getFeatureName() != null && address.getFeatureName().length() > 0) {
			display_address[0] = address.getFeatureName();	
		} else {
			display_address[0] = address.getAddressLine(0);	
		}

		// With lines "Main St", "Springfield" and "USA", the loop builds "Springfield, USA, " and
		// the cut at the last comma leaves "Springfield, USA". With only one line, that line
		// becomes the body.
		if(address.getMaxAddressLineIndex() > 0) {
	        for(int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
	        	address_body += address.getAddressLine(i) + ", ";
	        }
	        
	        int last_index = address_body.lastIndexOf(",");
	        if(last_index > 0) {
	        	address_body = address_body.substring(0, last_index);
	        }
		} else {
			address_body = address.getAddressLine(0);
		}
		
		display_address[1] = address_body;
		
		return display_address;
		
	}
	
	public String getAddressString() {
		
		String address_body = "";
		
		if(address.getMaxAddressLineIndex() > 0) {
	        for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
	        	address_body += address.getAddressLine(i) + ", ";
	        }
	        
	        int last_index = address_body.lastIndexOf(",");
	        if(last_index > 0) {
	        	address_body = address_body.substring(0, last_index);
	        }
	        
	        return address_body;
	        
		} else {
			address_body = address.getAddressLine(0);
			return address_body;
		}
				
	}
	
	public String toString() {
		return this.getAddressString();
	}
	
	public LatLng getLatLng() {
		return new LatLng(this.address.getLatitude(), this.address.getLongitude());
	}
}
