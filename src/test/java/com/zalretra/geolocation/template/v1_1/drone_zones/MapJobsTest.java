/*
 * Drives MapActivity under Robolectric against the backend that JobTestBase's http() helper
 * reaches. Venues are created per user, the activity is launched, and idle_until polls until the
 * marker rows under the map fragment match the server's listing. field() uses reflection to read
 * the activity's and adapter's private members (the GoogleMap, the marker-to-venue-id map, the
 * geocoder adapter), so camera and info-window state can be checked directly. Results between
 * screens are delivered by hand with receiveResult, so each test sets the order itself: start,
 * answer, then assert.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: the map of venues, opening a venue and showing it back on the map, the place search, re-login.
 */
public class MapJobsTest extends JobTestBase {

	/**
	 * Foursquare id for the second venue; the first test reuses a listed venue that already
	 * carries this id and adds one only when none does.
	 */
	private static final String PLACE = "f70f7aa4ebafd660b4f2eb3c";

	/**
	 * Reads a field by name through reflection, searching only the object's own class, since
	 * getDeclaredField skips superclasses. The cast is unchecked, so a wrong target type fails
	 * with ClassCastException at the caller's assignment. A wrong name throws
	 * NoSuchFieldException.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/**
	 * Fetches the server's venue list with this user's id and session key and returns the answer's
	 * data array; its length is the marker count the map must reach.
	 */
	private static JSONArray venues_on_server(JSONObject user) throws Exception {
		return http("GET", APP + "/venues/?api_key=" + API_KEY + "&user_id=" + user.getString("id")
			+ "&session_key=" + user.getString("session_key"), null).getJSONArray("data");
	}

	/** The marker rows' texts, after the map's camera row. */
	private static List<String> rows(MapActivity map) {
		// subList(1, size) needs at least one text, the camera row, or it throws; a map with no
		// markers yields an empty list.
		List<String> found = texts(map.findViewById(R.id.map_fragment));
		return found.subList(1, found.size());
	}

	@Test
	public void map_shows_venues_opens_one_and_shows_it_back() throws Exception {
		JSONObject user = log_in_new_user();
		add_venue(user, "plain field " + user.getString("id"), null);
		// place_id stays -1 unless some listed venue's foursquare_id equals PLACE; if several
		// match, the last one wins.
		int place_id = -1;
		JSONArray before = venues_on_server(user);
		for(int i = 0; i < before.length(); i++) {
			JSONObject venue = before.getJSONObject(i).getJSONObject("Venue");
			place_id = PLACE.equals(venue.optString("foursquare_id")) ? venue.getInt("id") : place_id;
		}
		// The PLACE venue is added only when the scan found none, taking the id that add_venue
		// returns.
		place_id = place_id < 0 ? add_venue(user, "airfield flying club", PLACE) : place_id;
		// Counted after both venues exist, so the marker wait below compares against the full
		// listing, including venues from other runs that the server returns.
		int count = venues_on_server(user).length();

		MapActivity map = launch(MapActivity.class, new Intent());
		idle_until("the markers", () -> rows(map).size() == count);
		// The venue was added in lower case, and the marker row shows its first letter
		// upper-cased.
		assertTrue(rows(map).contains("Plain field " + user.getString("id")));
		assertTrue(rows(map).stream().anyMatch(row -> row.endsWith("\n7 Hangar Way, Bristol, BS34 5BZ")));

		// The row is found by its postcode text. Clicking it must start VenueActivity for a result
		// with the PLACE venue's id as the "id" extra.
		ArrayList<View> place_rows = new ArrayList<View>();
		map.findViewById(R.id.map_fragment).findViewsWithText(place_rows, "BS34 5BZ", View.FIND_VIEWS_WITH_TEXT);
		place_rows.get(0).performClick();
		ShadowActivity.IntentForResult opened = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(VenueActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals(place_id, opened.intent.getIntExtra("id", -1));

		// The venue screen is built from the captured intent rather than started by the framework.
		// Tapping its address finishes it, and its result code and intent are then handed back to
		// the map by hand.
		VenueActivity venue = Robolectric.buildActivity(VenueActivity.class, opened.intent).setup().get();
		venue.findViewById(R.id.venue_address).performClick();
		assertTrue(venue.isFinishing());
		shadowOf(map).receiveResult(opened.intent, shadowOf(venue).getResultCode(), shadowOf(venue).getResultIntent());

		// Showing the venue back sets zoom 16 on its latitude. The info window is open on the
		// marker mapped to place_id and closed on every other marker.
		CameraPosition camera = ((GoogleMap) field(map, "map")).getCameraPosition();
		assertEquals(16f, camera.zoom, 0.001f);
		assertEquals(51.5, camera.target.latitude, 0.0001);
		Map<Marker, Integer> markers = field(map, "marker_venue_ids");
		for(Map.Entry<Marker, Integer> entry : markers.entrySet()) {
			assertEquals(entry.getValue() == place_id, entry.getKey().isInfoWindowShown());
		}
	}

	@Test
	public void place_search_lists_addresses_and_moves_camera_to_pick() throws Exception {
		log_in_new_user();
		MapActivity map = launch(MapActivity.class, new Intent());
		// The geocoder inside the adapter is reached by reflection so that its shadow can return
		// two fixed addresses for the query. The second address has coordinates only.
		GeoAutoCompleteAdapter adapter = field(map, "geo_adapter");
		Geocoder geocoder = field(adapter, "geocoder");
		Address park = new Address(Locale.UK);
		park.setFeatureName("Hyde Park");
		park.setAddressLine(0, "Hyde Park");
		park.setAddressLine(1, "Westminster");
		park.setAddressLine(2, "London W2 2UH");
		park.setAddressLine(3, "United Kingdom");
		park.setLatitude(51.5073);
		park.setLongitude(-0.1657);
		Address street = new Address(Locale.UK);
		street.setLatitude(53.8);
		street.setLongitude(-1.55);
		shadowOf(geocoder).setFromLocation(Arrays.asList(park, street));

		DelayAutoCompleteTextView search = map.findViewById(R.id.map_search_autocomplete);
		search.setText("Hyde");
		// Advances the main looper 600 ms so the delayed filtering can run before the wait for
		// both results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		idle_until("the addresses", () -> adapter.getCount() == 2);

		// The header shows the feature name, and the body joins the remaining address lines with
		// ", ".
		View first = adapter.getView(0, null, new FrameLayout(map));
		assertEquals("Hyde Park", ((TextView) first.findViewById(R.id.geo_search_result_header)).getText().toString());
		assertEquals("Westminster, London W2 2UH, United Kingdom", ((TextView) first.findViewById(R.id.geo_search_result_text)).getText().toString());

		GoogleMap google_map = field(map, "map");
		// The zoom is read before the pick. Selecting position 1 moves the camera target to that
		// address's latitude and longitude and leaves the zoom as it was.
		float zoom = google_map.getCameraPosition().zoom;
		search.getOnItemClickListener().onItemClick(null, null, 1, 1);
		CameraPosition camera = google_map.getCameraPosition();
		assertEquals(53.8, camera.target.latitude, 0.0001);
		assertEquals(-1.55, camera.target.longitude, 0.0001);
		assertEquals(zoom, camera.zoom, 0.001f);
	}

	@Test
	public void expired_session_logs_in_then_reloads_or_finishes() throws Exception {
		// The first map in this test is sent to the login screen. Cancelling that screen must
		// finish the map.
		MapActivity cancelled = launch(MapActivity.class, new Intent());
		idle_until("the login screen", () -> shadowOf(cancelled).peekNextStartedActivityForResult() != null);
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());

		MapActivity map = launch(MapActivity.class, new Intent());
		idle_until("the login screen", () -> shadowOf(map).peekNextStartedActivityForResult() != null);
		Intent login_intent = shadowOf(map).getNextStartedActivityForResult().intent;
		// The login happens through the helper while the second map waits, and a venue is added
		// after it. After RESULT_OK with success=true, the map must fetch its venues again to show
		// that venue.
		JSONObject user = log_in_new_user();
		String name = "Relogin field " + user.getString("id");
		add_venue(user, name, null);
		shadowOf(map).receiveResult(login_intent, Activity.RESULT_OK, new Intent().putExtra("success", true));

		idle_until("the reloaded markers", () -> rows(map).contains(name));
		assertFalse(map.isFinishing());
		// After the reload, the row count equals the server's listing, so no marker is duplicated.
		assertEquals(venues_on_server(user).length(), rows(map).size());
	}
}
