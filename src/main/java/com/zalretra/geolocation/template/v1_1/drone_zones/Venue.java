/*
 * Holds one venue's identity, coordinates, address parts, review list, per-question average
 * strings and review count, all set by the full constructor, which the JSON parsing in
 * VenueManager uses. Values are read back through getters, and the review list is the only field
 * that can be replaced after construction. getFormattedAddress builds a display string from the
 * address and city.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import java.util.ArrayList;
import java.util.List;

public class Venue {
	private String name;
	private String foursquare_id;
	private String address;
	private String city;
	private String state;
	private String postcode;
	private String country;
    private double lng;
	private int id;
	/**
	 * Starts as an empty list so a Venue made with the no-argument constructor returns an empty
	 * list from getReviews; the full constructor replaces it with whatever list it receives, which
	 * may be null.
	 */
	private List<Review> reviews = new ArrayList<Review>();
	private String average_review;
	private String q1_average;
	private String q2_average;
	private String q3_average;
	private String q4_average;
	private Integer review_count;
	private double lat;

    public Venue(){
    }
	
	public Venue(int id, String foursquare_id, String name, double lat, double lng, String address, String city, String state, String postcode, String country, List<Category> categories, List<Review> reviews, String average_review, String q1_average, String q2_average, String q3_average, String q4_average, Integer review_count){
		this.id = id;
		this.foursquare_id = foursquare_id;
		this.name = name;
		this.lat = lat;
		this.lng = lng;
		this.address = address;
		this.city = city;
		this.state = state;
		this.postcode = postcode;
		this.country = country;
		this.reviews = reviews;
		this.average_review = average_review;
		this.q1_average = q1_average;
		this.q2_average = q2_average;
		this.q3_average = q3_average;
		this.q4_average = q4_average;
		this.review_count = review_count;
	}

    public int getId(){
        return this.id;
    }

    public String getFoursquareId(){
        return this.foursquare_id;
    }
	
	public String getName(){
		return this.name;
	}
	
	public double getLat(){
		return this.lat;
	}
	
	public double getLng(){
		return this.lng;
	}
	
	/**
	 * Returns an empty string when the address is null or the literal text "null". An address
	 * longer than 15 characters is returned on its own, and a shorter one gets the city appended
	 * when a city is set. Example: "1 Main St" with city "Leeds" gives "1 Main St, Leeds", while
	 * "12 Long Avenue West" is returned unchanged.
	 */
	public String getFormattedAddress(){
		if(address == null || "null".equals(address)){
			return "";
		}
		else if(address.length() > 15){
			return address; 
		}
		else if(city != null){
			return address + ", " + city;
		}
		return address;
	}

    public String getQ1Average(){
        return this.q1_average;
    }

    public String getQ2Average(){
        return this.q2_average;
    }

    public String getQ3Average(){ return this.q3_average; }

    public String getQ4Average(){
        return this.q4_average;
    }
	
	public List<Review> getReviews(){
		return this.reviews;
	}

    public Category getCategory(){
        return null;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show through
     * getReviews.
     */
    public void set_reviews(List<Review> reviews){ this.reviews = reviews; }

    /**
     * Kept separately from the reviews list, so this count can differ from getReviews().size().
     */
    public Integer getReviewCount(){ return this.review_count; }

}
