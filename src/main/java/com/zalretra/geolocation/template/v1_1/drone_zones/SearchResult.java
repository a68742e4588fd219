/*
 * Holds one venue search hit as strings (an external id, name, latitude, longitude and address),
 * and toString gives the text shown for it.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

public class SearchResult {
    private String foursquare_id;
    private String venue_name;
    private String latitude;
    private String longitude;
    private String address;

    public SearchResult(String foursquare_id, String venue_name, String latitude, String longitude, String address) {
        this.foursquare_id = foursquare_id;
        this.venue_name = venue_name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    @Override
    public String toString() {
        // Gives the name alone when the address is empty, otherwise the name and address on two
        // lines: "Park" with "North gate" gives "Park\nNorth gate". The address must not be null,
        // because length is called on it.
        return address.length() > 0 ? venue_name + "\n" + address : venue_name;
    }

    public String getFoursquareId() {
        return foursquare_id;
    }

    public String getVenueName() { return venue_name; }

    public String getLatitude() { return latitude; }

    public String getLongitude() { return longitude; }

    public String getAddress() { return address; }

}
