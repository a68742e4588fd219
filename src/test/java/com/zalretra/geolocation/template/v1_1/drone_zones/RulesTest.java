/*
 * Checks, under Robolectric and without server calls, the parsing of the VenueManager singleton,
 * Venue address formatting, how GeoSearchResult splits address text, GalleryItemFragment state
 * across activity recreation, and Api's hashing and URL building. The singleton is cleared before
 * each test so that stored venues do not carry over between tests. venue() and review() build JSON
 * shaped like the server's answers, with reviews nested beside the venue.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.location.Address;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Rules under the jobs: venue and review parsing, address formatting, search result text, gallery pages, hashing and urls.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final VenueManager manager = VenueManager.getInstance();

	@Before
	public void clear_store() {
		manager.clear();
	}

	/**
	 * Only id, name and review_count vary. q1_average is the only non-null average, and the
	 * reviews go into the sibling "Review" array.
	 */
	private static JSONObject venue(int id, String name, int review_count, JSONObject... reviews) throws Exception {
		JSONObject venue = new JSONObject().put("id", id).put("foursquare_id", JSONObject.NULL).put("name", name)
			.put("latitude", 51.5).put("longitude", -0.12).put("address", "Marsh Lane").put("city", "London")
			.put("state", "London").put("postcode", "E9 5PF").put("country", "UK")
			.put("average_review", JSONObject.NULL).put("q1_average", "4.0").put("q2_average", JSONObject.NULL)
			.put("q3_average", JSONObject.NULL).put("q4_average", JSONObject.NULL).put("review_count", review_count);
		return new JSONObject().put("Venue", venue).put("Review", new JSONArray(reviews));
	}

	/**
	 * deleted is an int. The tests show that 1 reads as deleted, while 0 and 2 read as not
	 * deleted.
	 */
	private static JSONObject review(int id, int deleted) throws Exception {
		return new JSONObject().put("id", id).put("q1", "4").put("q2", "3").put("q3", "5").put("q4", "2")
			.put("review_text", "text " + id).put("created", "2024-05-01 10:00:00").put("liked", true).put("venue_id", 7)
			.put("like_count", 2).put("deleted", deleted).put("Photo", new JSONArray())
			.put("User", new JSONObject().put("id", 3).put("username", "ann").put("fullname", "Ann").put("photo", ""));
	}

	@Test
	public void add_venue_from_json_builds_keeps_rebuilds_and_rejects() throws Exception {
		// The stored name gets an upper-case first letter, and the address joins address, city and
		// postcode with ", ". The venue is then kept under its id.
		Venue venue = manager.addVenueFromJSON(venue(7, "marsh field", 2, review(1, 1), review(2, 2)));
		assertEquals("Marsh field", venue.getName());
		assertEquals("Marsh Lane, London, E9 5PF", venue.getFormattedAddress());
		assertTrue(venue.getReviews().get(0).getIsDeleted());
		assertFalse(venue.getReviews().get(1).getIsDeleted());
		assertSame(venue, manager.getVenueById(7));

		// Adding id 7 again with the same review_count returns the stored object and ignores the
		// new name. A different review_count, 2 to 1, rebuilds the venue with the new name.
		assertSame(venue, manager.addVenueFromJSON(venue(7, "renamed", 2, review(1, 0), review(2, 0))));
		assertEquals("Marsh field", manager.getVenueById(7).getName());
		Venue rebuilt = manager.addVenueFromJSON(venue(7, "renamed", 1, review(1, 0)));
		assertEquals("Renamed", rebuilt.getName());

		// An empty name is rejected: null is returned, nothing is stored under 8, and the store
		// still holds only venue 7.
		assertNull(manager.addVenueFromJSON(venue(8, "", 0)));
		assertNull(manager.getVenueById(8));
		assertEquals(1, manager.getVenues().size());
	}

	@Test
	public void venue_reviews_from_json_replace_reviews_and_skip_broken_ones() throws Exception {
		manager.addVenueFromJSON(venue(7, "marsh field", 1, review(1, 0)));
		JSONObject photo = new JSONObject().put("id", 5).put("filename", "p.jpg").put("flag", "false").put("created", "2024-05-01 10:00:00")
			.put("url", new JSONObject().put("thumb", "t.jpg").put("small", "s.jpg").put("medium", "m.jpg").put("large", "l.jpg"));
		JSONObject with_photo = review(2, 0).put("Photo", new JSONArray().put(photo));
		JSONObject broken = review(3, 0);
		broken.remove("liked");
		// The array replaces the venue's reviews, so review 1 is gone. Review 3 lacks "liked" and
		// is skipped, which leaves 2 of the 3 in input order.
		manager.addVenueReviewsFromJSON(new JSONArray().put(with_photo).put(broken).put(review(4, 1)), 7);

		Venue venue = manager.getVenueById(7);
		assertEquals(2, venue.getReviews().size());
		Review kept = venue.getReviews().get(0);
		assertEquals(Integer.valueOf(2), kept.get_id());
		assertTrue(kept.get_liked());
		assertFalse(kept.getIsDeleted());
		// Photo URLs come from the nested "url" object, so the medium size reads "m.jpg".
		assertEquals("m.jpg", kept.getPhotos().get(0).getMediumUrl());
		assertTrue(venue.getReviews().get(1).getIsDeleted());
	}

	@Test
	public void profile_review_needs_every_key() throws Exception {
		JSONObject json = review(4, 1);
		Review review = manager.parseProfileJSONReview(json);
		assertEquals(Integer.valueOf(4), review.get_id());
		assertTrue(review.getIsDeleted());
		// Without "created", parseProfileJSONReview returns null instead of a partly filled
		// review.
		json.remove("created");
		assertNull(manager.parseProfileJSONReview(json));
	}

	/**
	 * Sets only the address and the city ("Leeds"), with the other fields null or zero, so only
	 * getFormattedAddress varies.
	 */
	private static String formatted(String address) {
		return new Venue(1, null, "n", 0, 0, address, "Leeds", null, null, null, null, null, null, null, null, null, null, 0).getFormattedAddress();
	}

	@Test
	public void formatted_address_hides_null_and_adds_city_to_short_ones() {
		// The literal text "null" gives an empty address. The 19-character "1 Long Harbour Road"
		// stays alone, while the 10-character "12 High St" gets ", Leeds" appended.
		assertEquals("", formatted("null"));
		assertEquals("1 Long Harbour Road", formatted("1 Long Harbour Road"));
		assertEquals("12 High St, Leeds", formatted("12 High St"));
	}

	@Test
	public void geo_search_result_heading_and_body() {
		Address park = new Address(Locale.UK);
		park.setFeatureName("Hyde Park");
		park.setAddressLine(0, "Hyde Park");
		park.setAddressLine(1, "Westminster");
		park.setAddressLine(2, "London W2 2UH");
		assertEquals("Hyde Park, Westminster, London W2 2UH", new GeoSearchResult(park).getAddressString());
		assertArrayEquals(new String[] {"Hyde Park", "Westminster, London W2 2UH"}, new GeoSearchResult(park).getAddress());

		Address street = new Address(Locale.UK);
		street.setAddressLine(0, "Hyde Street");
		street.setAddressLine(1, "Leeds");
		assertArrayEquals(new String[] {"Hyde Street", "Leeds"}, new GeoSearchResult(street).getAddress());
		assertEquals("Hyde Street, Leeds", new GeoSearchResult(street).getAddressString());

		Address lane = new Address(Locale.UK);
		lane.setFeatureName("");
		lane.setAddressLine(0, "Hyde Lane");
		// With a single line and an empty feature name, that line is both heading and body, but
		// getAddressString gives it only once.
		assertArrayEquals(new String[] {"Hyde Lane", "Hyde Lane"}, new GeoSearchResult(lane).getAddress());
		assertEquals("Hyde Lane", new GeoSearchResult(lane).getAddressString());
	}

	@Test
	public void gallery_page_keeps_its_photo_when_rebuilt() {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		controller.get().getSupportFragmentManager().beginTransaction()
			.add(android.R.id.content, GalleryItemFragment.newInstance("http://localhost:8710/uploads/p.jpg", true), "page").commit();
		controller.get().getSupportFragmentManager().executePendingTransactions();
		controller.recreate();

		// The page found by tag is the restored instance. Its URL and its visible logo show that
		// the newInstance arguments survived recreation.
		GalleryItemFragment page = (GalleryItemFragment) controller.get().getSupportFragmentManager().findFragmentByTag("page");
		assertEquals("http://localhost:8710/uploads/p.jpg", page.getImageUrl());
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.fragment_gallery_item_foursquare_logo).getVisibility());
	}

	@Test
	public void sha1_and_absolute_url() {
		// SHA-1 digests in lower-case hex.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Api.sha1("abc"));
		assertEquals("008451a05e1e7aa32c75119df950d405265e0904", Api.sha1("127"));
		// The relative path "/venue" is placed under the configured base, with a trailing slash
		// added.
		assertEquals("http://localhost:8710/geolocation/drone_zones/venue/",
			new Api(RuntimeEnvironment.getApplication()).getAbsoluteUrl("/venue", RuntimeEnvironment.getApplication()));
	}
}
