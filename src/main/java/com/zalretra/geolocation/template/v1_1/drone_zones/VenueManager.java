/*
 * Keeps a process-wide cache of venues keyed by id, fills it by parsing venue JSON, and answers
 * lookups, full listings and distance-sorted listings from it. The map is static, so every caller
 * of getInstance shares it and clear empties it for all of them. addVenueFromJSON builds a venue
 * together with its reviews, users and photos and stores it. addVenueReviewsFromJSON later
 * replaces the review list of a venue that is already cached, so it must run after that venue has
 * been added. Parse failures are logged and come back as null or as skipped entries, never as
 * thrown exceptions.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueManager {
	
	/**
	 * Static, so the cache outlives any single VenueManager instance; a put with an existing id
	 * replaces the earlier venue.
	 */
	private static Map<Integer, Venue> venues = new HashMap<Integer, Venue>();
	private static VenueManager instance = null;

	protected VenueManager() {
	// Exists only to defeat instantiation.
	}
	   
	/**
	 * Creates the instance lazily on the first call and returns the same one after that; the venue
	 * data lives in the static map either way.
	 */
	public static VenueManager getInstance() {
	   if(instance == null) {
	      instance = new VenueManager();
	   }
	   return instance;
	}
	
	/**
	 * Keyed by getId, so adding a venue whose id is already cached replaces the cached one.
	 */
	public void addVenue(Venue venue){
		venues.put(venue.getId(), venue);
	}
	
	/**
	 * Returns the live map rather than a copy, so changes made by the caller alter the cache
	 * itself.
	 */
	public Map<Integer,Venue> getVenues(){
		return venues;
	}
	
	/**
	 * Returns null when no venue with this id is cached.
	 */
	public Venue getVenueById(Integer id){
		return venues.get(id);
	}
	
	public void clear(){
		venues.clear();
	}
	
	/**
	 * Returns the cached venue without parsing when its id is present and its review count matches
	 * the JSON; otherwise it parses everything and replaces the cache entry. Any exception,
	 * including a missing key or wrong type, logs the exception and the input and returns null.
	 */
	public Venue addVenueFromJSON(JSONObject venue){
		Venue venueObject = null;
		try {
            final JSONObject jsonVenue = venue.getJSONObject("Venue");
            int id = jsonVenue.getInt("id");

            // Example: a cached venue holding 3 reviews with a "Review" array of length 3 is
            // returned as is, while an array of length 4 falls through to a full re-parse.
            if(venues.get(id) != null){
                // parse and check reviews matching
                JSONArray reviews = venue.getJSONArray("Review");
                if(venues.get(id).getReviews().size() == reviews.length()){
                    return venues.get(id);
                }
            }

            String foursquare_id = jsonVenue.getString("foursquare_id");
            String name = jsonVenue.getString("name");
            // Upper-cases the first character using English rules and keeps the rest unchanged; an
            // empty name throws at charAt(0), so the method returns null through the catch.
            name = Character.toString(name.charAt(0)).toUpperCase(Locale.ENGLISH) +
                    name.subSequence(1, name.length());

            Double lat = jsonVenue.getDouble("latitude");
            Double lng = jsonVenue.getDouble("longitude");
            // The address grows into one joined string: city and postcode are appended with ", "
            // only when a street address exists. Example: "1 Main St", "Leeds" and "LS1" give "1
            // Main St, Leeds, LS1". The city is also kept on its own.
            String address = null;
            if (!jsonVenue.isNull("address")) {
                address = jsonVenue.getString("address");
            }
            String city = null;
            if (!jsonVenue.isNull("city")) {
                if(address != null) {
                    address += ", " + jsonVenue.getString("city");
                }
                city = jsonVenue.getString("city");
            }
            String state = jsonVenue.getString("state");
            String postcode = jsonVenue.getString("postcode");
            if (!jsonVenue.isNull("postcode") && address != null) {
                address += ", " + jsonVenue.getString("postcode");
            }
            String country = jsonVenue.getString("country");
            String average_review = jsonVenue.getString("average_review");
            String q1_average = jsonVenue.getString("q1_average");
            String q2_average = jsonVenue.getString("q2_average");
            String q3_average = jsonVenue.getString("q3_average");
            String q4_average = jsonVenue.getString("q4_average");
            Integer review_count = jsonVenue.getInt("review_count");

            List<Category> venue_categories = new ArrayList<Category>();

            JSONArray reviews = venue.getJSONArray("Review");
            List<Review> venue_reviews = new ArrayList<Review>();
            // Each review becomes a Review with its User and photos; any bad review aborts the
            // whole venue, because the only catch is around the entire method.
            for (int r = 0; r < reviews.length(); r++) {
                JSONObject review = reviews.getJSONObject(r);
                Integer review_id = review.getInt("id");
                String review_q1 = review.getString("q1");
                String review_q2 = review.getString("q2");
                String review_q3 = review.getString("q3");
                String review_q4 = review.getString("q4");
                String review_review_text = review.getString("review_text");

                final JSONObject jsonUser = review.getJSONObject("User");
                Integer user_id = jsonUser.getInt("id");
                String username = jsonUser.getString("username");
                String fullname = jsonUser.getString("fullname");
                String user_photo = jsonUser.getString("photo");
                User user = new User(user_id, username, fullname, user_photo);

                String review_created = review.getString("created");
                // Liked is not read from this JSON and always starts false here, unlike
                // addVenueReviewsFromJSON, which reads "liked".
                Boolean review_liked = false;
                Integer review_venue_id = review.getInt("venue_id");
                Integer review_like_count = review.getInt("like_count");
                Integer review_deleted = review.getInt("deleted");
                Boolean review_is_deleted = false;
                // Only the value 1 counts as deleted; 0 or any other integer gives false.
                if (review_deleted == 1) {
                    review_is_deleted = true;
                }

                // Get review photos

                JSONArray json_review_photos = review.getJSONArray("Photo");
                List<ReviewPhoto> review_photos = new ArrayList<ReviewPhoto>();
                for (int p = 0; p < json_review_photos.length(); p++) {
                    JSONObject reviewPhotoJSON = json_review_photos.getJSONObject(p);
                    Integer photo_id = reviewPhotoJSON.getInt("id");
                    String photoFileName = reviewPhotoJSON.getString("filename");
                    // Boolean.parseBoolean gives true only for "true" in any letter case; any
                    // other text gives false.
                    Boolean photoFlag = Boolean.parseBoolean(reviewPhotoJSON.getString("flag"));
                    String creationDate = reviewPhotoJSON.getString("created");
                    // Photo URLs are built by appending the filename to a fixed prefix rather than
                    // read from the JSON.
                    String photoThumbUrl = "http://cdn.venues-host.example/apps/geolocation/uploads/medium/" + reviewPhotoJSON.getString("filename");
                    String photoSmallUrl = "http://cdn.venues-host.example/apps/geolocation/uploads/medium/" + reviewPhotoJSON.getString("filename");
                    String photoMediumUrl = "http://cdn.venues-host.example/apps/geolocation/uploads/medium/" + reviewPhotoJSON.getString("filename");
                    String photoLargeUrl = "http://cdn.venues-host.example/apps/geolocation/uploads/medium/" + reviewPhotoJSON.getString("filename");
                    ReviewPhoto reviewPhoto = new ReviewPhoto(photo_id,
                            photoFileName,
                            photoFlag,
                            creationDate,
                            false,
                            photoThumbUrl,
                            photoSmallUrl,
                            photoMediumUrl,
                            photoLargeUrl
                            );
                    review_photos.add(reviewPhoto);
                }

                Review obj_review = new Review(review_id,
                        review_q1,
                        review_q2,
                        review_q3,
                        review_q4,
                        review_review_text,
                        user,
                        review_created,
                        review_liked,
                        review_venue_id,
                        review_like_count,
                        review_photos,
                        review_is_deleted
                        );


                venue_reviews.add(obj_review);
            }
            // Replaces any cached venue with the same id; returning through getVenueById gives
            // back the object that is now cached.
            Venue venueObj = new Venue(id, foursquare_id, name, lat, lng, address, city, state, postcode, country, venue_categories, venue_reviews, average_review, q1_average, q2_average, q3_average, q4_average, review_count);
            addVenue(venueObj);

            return getVenueById(id);

		} catch (Exception e) {
            Log.v("Error with parsing json from venue", e.toString());
            Log.v("Error with parsing json from venue", venue.toString());
		}
		
		// Reached only after an exception was caught, so this returns null.
		return venueObject;
	}

	/**
	 * Each review is parsed inside its own try, so a malformed entry is logged and left out while
	 * the rest are kept. The resulting list replaces the venue's reviews completely. The venue
	 * must already be cached; otherwise getVenueById returns null and set_reviews throws a
	 * NullPointerException, which this method does not catch.
	 */
	public void addVenueReviewsFromJSON(JSONArray reviews, Integer venue_id){
		List<Review> venue_reviews = new ArrayList<Review>();
		
		for(int r = 0; r<reviews.length(); r++){
			try {
				JSONObject review = reviews.getJSONObject(r);
				Integer review_id = review.getInt("id");
				String review_q1 = review.getString("q1");
				String review_q2 = review.getString("q2");
				String review_q3 = review.getString("q3");
				String review_q4 = review.getString("q4");
				String review_review_text = review.getString("review_text");
				String review_created = review.getString("created");
				// A missing "liked" key throws JSONException, so that review is skipped.
				Boolean review_liked = review.getBoolean("liked");
				Integer review_venue_id = review.getInt("venue_id");
				Integer review_like_count = review.getInt("like_count");
				Integer review_deleted = review.getInt("deleted");
				Boolean review_is_deleted = false;
				if(review_deleted == 1){
					review_is_deleted = true;
				}

				final JSONObject jsonUser = review.getJSONObject("User");
				Integer user_id = jsonUser.getInt("id");
				String username = jsonUser.getString("username");
				String fullname = jsonUser.getString("fullname");
				String userPhoto = jsonUser.getString("photo");

                List<ReviewPhoto> review_photos = new ArrayList<ReviewPhoto>();
                JSONArray json_review_photos = review.getJSONArray("Photo");

                for (int p = 0; p < json_review_photos.length(); p++) {
                    JSONObject reviewPhotoJSON = json_review_photos.getJSONObject(p);
                    Integer photo_id = reviewPhotoJSON.getInt("id");
                    String photoFileName = reviewPhotoJSON.getString("filename");
                    Boolean photoFlag = Boolean.parseBoolean(reviewPhotoJSON.getString("flag"));
                    String creationDate = reviewPhotoJSON.getString("created");

                    // Unlike addVenueFromJSON, the four photo URLs come from a nested "url"
                    // object; if any size key is missing, the whole review is dropped.
                    JSONObject photoUrls = reviewPhotoJSON.getJSONObject("url");

                    String photoThumbUrl = photoUrls.getString("thumb");
                    String photoSmallUrl = photoUrls.getString("small");
                    String photoMediumUrl = photoUrls.getString("medium");
                    String photoLargeUrl = photoUrls.getString("large");

                    ReviewPhoto reviewPhoto = new ReviewPhoto(photo_id,
                            photoFileName,
                            photoFlag,
                            creationDate,
                            false,
                            photoThumbUrl,
                            photoSmallUrl,
                            photoMediumUrl,
                            photoLargeUrl
                    );
                    review_photos.add(reviewPhoto);
                }
				User user = new User(user_id, username, fullname, userPhoto);

				venue_reviews.add(new Review(review_id, review_q1, review_q2, review_q3, review_q4, review_review_text, user, review_created, review_liked, review_venue_id, review_like_count, review_photos, review_is_deleted));
                
			} catch (JSONException e) {
				Log.v("Error with parsing json from reviews", e.toString());
			}
		}

		// An empty or fully malformed array still runs this step and leaves the venue with an
		// empty review list.
		Venue venueObject = getVenueById(venue_id);
		venueObject.set_reviews(venue_reviews);
		return;
	}
	
	/**
	 * Builds a standalone review with a null user and null photos, so callers must not dereference
	 * either. Any missing or mistyped field is logged and the method returns null.
	 */
	public Review parseProfileJSONReview(JSONObject review){
		Review profile_review = null;
		
		try {
			Integer review_id = review.getInt("id");
			String review_q1 = review.getString("q1");
			String review_q2 = review.getString("q2");
			String review_q3 = review.getString("q3");
            String review_q4 = review.getString("q4");
			String review_review_text = review.getString("review_text");
			String review_created = review.getString("created");
			Boolean review_liked = review.getBoolean("liked");
			Integer review_venue_id = review.getInt("venue_id");
			Integer review_like_count = review.getInt("like_count");
			Integer review_deleted = review.getInt("deleted");
			Boolean review_is_deleted = false;
			if(review_deleted == 1){
				review_is_deleted = true;
			}

			profile_review = new Review(review_id, review_q1, review_q2, review_q3, review_q4, review_review_text, null, review_created, review_liked, review_venue_id, review_like_count, null, review_is_deleted);

		} catch (JSONException e) {
			Log.v("Error with parsing json review", e.toString());
		}
		
		return profile_review;
	}

    /**
     * A new list filled from the map values, so reordering it does not touch the cache. Its order
     * follows HashMap iteration and is unspecified.
     */
    public ArrayList<Venue> getAllVenues() {
        ArrayList<Venue> venues_list = new ArrayList<Venue>();
        venues_list.addAll(venues.values());
        return venues_list;
    }

    /**
     * Returns a sorted copy of all cached venues, nearest first, by distance from user_location
     * measured with Location.distanceTo and rounded to whole metres. Each comparison builds two
     * new Location objects and recomputes both distances. Venues at the same rounded distance
     * compare equal and keep their relative order, because Collections.sort is stable.
     */
    public ArrayList<Venue> getClosestVenues(final Location user_location) {
        ArrayList<Venue> venues_list = new ArrayList<Venue>();
        Comparator<Venue> venueDistanceComparator = new Comparator<Venue>() {
            @Override
            public int compare(Venue venue_1, Venue venue_2) {
                Location venue_location = new Location(venue_1.getName());
                venue_location.setLatitude(venue_1.getLat());
                venue_location.setLongitude(venue_1.getLng());
                int venue_1_distance = Math.round(user_location.distanceTo(venue_location));

                Location venue_location_2 = new Location(venue_2.getName());
                venue_location_2.setLatitude(venue_2.getLat());
                venue_location_2.setLongitude(venue_2.getLng());
                int venue_2_distance = Math.round(user_location.distanceTo(venue_location_2));

                // A positive result means venue_1 is farther. Example: 1200 m against 350 m gives
                // 850, so venue_2 sorts first. Distances on Earth stay far below int limits, so
                // the subtraction does not overflow.
                return venue_1_distance -venue_2_distance;
            }
        };
        venues_list.addAll(venues.values());
        Collections.sort(venues_list, venueDistanceComparator);
        return venues_list;
    }
}
