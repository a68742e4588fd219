/*
 * Drives the add-venue screens end to end in Robolectric against the stub servers that JobTestBase
 * starts. Each test checks what the screens show and, through direct HTTP reads, what the server
 * stored. Where the server needs a session, a test logs in a fresh user, launches the first screen
 * with the extras its caller would pass, and follows the started Intents from screen to screen
 * with follow and submit. Asynchronous steps are awaited by idling the main looper until a
 * condition holds, or for a fixed time when the expectation is that nothing happens.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: add a venue from Foursquare, add a venue at a picked spot, submit a venue (name check,
 * expired session), open a venue's Foursquare page.
 */
@Config(shadows = AddVenueJobsTest.WorkerThreadFilter.class)
public class AddVenueJobsTest extends JobTestBase {

	/**
	 * Robolectric's own Filter shadow filters inline on the main thread, where the adapter's wait for
	 * its Volley answer (delivered on the main thread) never ends; this empty shadow leaves Filter's
	 * real worker thread in place, as on a device.
	 */
	@Implements(Filter.class)
	public static class WorkerThreadFilter {
	}

	/** AddVenueActivity as MapActivity opens it, near Bristol. */
	private AddVenueActivity open_add_venue() {
		// Passes the coordinates as strings and the zoom as a float, matching what MapActivity's
		// add-venue menu item sends.
		return launch(AddVenueActivity.class, new Intent().putExtra("latitude", "51.44").putExtra("longitude", "-2.64").putExtra("zoom_level", 14f));
	}

	/** Clicks done in the preview and returns the ReviewActivity Intent it starts. */
	private Intent submit(AddVenuePreviewActivity preview) {
		preview.findViewById(R.id.add_venue_preview_done_btn).performClick();
		// Waits because the preview's submit goes to the server before ReviewActivity starts. peek
		// leaves the Intent in place for getNextStartedActivity to take.
		idle_until("the review screen", () -> shadowOf(preview).peekNextStartedActivity() != null);
		Intent review = shadowOf(preview).getNextStartedActivity();
		assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
		assertTrue(review.getBooleanExtra("new_venue", false));
		return review;
	}

	private static int venue_count(JSONObject user) throws Exception {
		// Reads the count straight from the server, bypassing the app, so a test can tell whether
		// a venue was posted.
		return http("GET", APP + "/venues/?api_key=" + API_KEY + "&user_id=" + user.getString("id")
			+ "&session_key=" + user.getString("session_key"), null).getJSONArray("data").length();
	}

	@Test
	public void foursquare_search_lists_nearest_first_and_pick_adds_venue() throws Exception {
		JSONObject user = log_in_new_user();
		AddVenueActivity add = open_add_venue();
		FoursquareAutoCompleteTextView field = (FoursquareAutoCompleteTextView) add.findViewById(R.id.add_venue_foursquare_autocomplete);
		FoursquareAutoCompleteAdapter adapter = (FoursquareAutoCompleteAdapter) field.getAdapter();
		field.setText("Drone");
		// Advances the main looper's clock by 550 ms so that any delayed search the field has
		// posted comes due before the results are awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550));
		idle_until("search results", () -> adapter.getCount() > 0);

		List<String> names = new ArrayList<String>();
		for(int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).getName());
		}
		// The full list and its order are asserted, so a change in the sorting or in the stub's
		// data fails here.
		assertEquals(Arrays.asList("Court Gardens Drone Park", "Hill Park Drone Field", "North Common Drone Park",
			"Marsh Lane Drone Field", "Estate Drone Field", "Hilltop Park Drone Zone"), names);
		// A null convertView forces a freshly inflated row. Its header must carry exactly one bold
		// span, covering only the typed text.
		View row = adapter.getView(2, null, new FrameLayout(add));
		Spanned header = (Spanned) ((TextView) row.findViewById(R.id.geo_search_result_header)).getText();
		assertEquals("North Common Drone Park", header.toString());
		StyleSpan[] bold = header.getSpans(0, header.length(), StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals("Drone", header.subSequence(header.getSpanStart(bold[0]), header.getSpanEnd(bold[0])).toString());

		ListView list = new ListView(add);
		list.setAdapter(adapter);
		// The third row is chosen by calling the field's item listener directly, with a ListView
		// set to the same adapter passed as the parent argument.
		field.getOnItemClickListener().onItemClick(list, null, 2, 2);
		AddVenuePreviewActivity preview = follow(add, AddVenuePreviewActivity.class);
		assertTrue(texts(preview.getWindow().getDecorView()).contains("North Common Drone Park"));
		// A Foursquare pick keeps the name fixed, so the name field is hidden.
		assertEquals(View.GONE, preview.findViewById(R.id.add_venue_preview_venue_name_edittext).getVisibility());

		Intent review = submit(preview);
		assertEquals("North Common Drone Park", review.getStringExtra("venue_name"));
		JSONObject venue = get_venue(user, review.getIntExtra("id", -1)).getJSONObject("Venue");
		assertEquals("North Common Drone Park", venue.getString("name"));
		// The Foursquare id, the address and the coordinates come from the picked search result,
		// not from the map position passed in.
		assertEquals("e4a6613834278371110c70bf", venue.getString("foursquare_id"));
		assertEquals("Outer Circle", venue.getString("address"));
		assertEquals(51.5311, venue.getDouble("latitude"), 1e-6);
		assertEquals(-0.1569, venue.getDouble("longitude"), 1e-6);
	}

	@Test
	public void foursquare_search_without_match_toasts_not_found() {
		AddVenueActivity add = open_add_venue();
		((EditText) add.findViewById(R.id.add_venue_foursquare_autocomplete)).setText("zzqx");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550));
		idle_until("the toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(context.getString(R.string.map_geo_results_not_found, "zzqx"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void not_found_picks_spot_and_adds_venue() throws Exception {
		JSONObject user = log_in_new_user();
		AddVenueActivity add = open_add_venue();
		((EditText) add.findViewById(R.id.add_venue_foursquare_autocomplete)).setText("Back Garden");
		// Not found carries the typed text on to the picker and from there to the preview as an
		// editable name.
		add.findViewById(R.id.add_venue_not_found).performClick();
		LocationPickerActivity picker = follow(add, LocationPickerActivity.class);
		// Done is tapped without moving the map, so the stored venue lands on the opening point of
		// 51.44, -2.64.
		picker.findViewById(R.id.location_picker_done).performClick();
		AddVenuePreviewActivity preview = follow(picker, AddVenuePreviewActivity.class);
		EditText name = (EditText) preview.findViewById(R.id.add_venue_preview_venue_name_edittext);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals("Back Garden", name.getText().toString());

		name.setText("Back Garden Field");
		Intent review = submit(preview);
		assertEquals("Back Garden Field", review.getStringExtra("venue_name"));
		JSONObject venue = get_venue(user, review.getIntExtra("id", -1)).getJSONObject("Venue");
		assertEquals("Back Garden Field", venue.getString("name"));
		assertEquals(51.44, venue.getDouble("latitude"), 1e-6);
		assertEquals(-2.64, venue.getDouble("longitude"), 1e-6);
		// A picked spot stores neither a Foursquare id nor an address.
		assertTrue(venue.isNull("foursquare_id"));
		assertTrue(venue.isNull("address"));
	}

	@Test
	public void empty_name_toasts_and_sends_nothing() throws Exception {
		JSONObject user = log_in_new_user();
		int before = venue_count(user);
		AddVenuePreviewActivity preview = launch(AddVenuePreviewActivity.class, new Intent().putExtra("venue_name", "")
			.putExtra("latitude", 51.45).putExtra("longitude", -2.6).putExtra("can_edit_name", true));
		preview.findViewById(R.id.add_venue_preview_done_btn).performClick();
		// A fixed wait is used, because the check is that no request and no new screen follow the
		// validation toast.
		idle_for(500);
		assertEquals(context.getString(R.string.add_venue_preview_venue_name_validation_length_text), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(preview).getNextStartedActivity());
		assertFalse(preview.isFinishing());
		// The server-side count confirms that nothing was posted.
		assertEquals(before, venue_count(user));
	}

	@Test
	public void expired_session_logs_in_again_and_stores_venue() throws Exception {
		JSONObject user = log_in_new_user();
		// The invalid key makes the first submit fail its session check, so the preview must log
		// in again with the stored email and password hash.
		prefs.edit().putString("session_key", "bogus").commit();
		AddVenuePreviewActivity preview = launch(AddVenuePreviewActivity.class, new Intent().putExtra("venue_name", "Late Field")
			.putExtra("latitude", 51.45).putExtra("longitude", -2.6).putExtra("can_edit_name", true));
		Intent review = submit(preview);
		// A new key was saved, and the venue still reached the server under the original user.
		assertNotEquals("bogus", prefs.getString("session_key", "bogus"));
		assertEquals("Late Field", get_venue(user, review.getIntExtra("id", -1)).getJSONObject("Venue").getString("name"));
	}

	@Test
	public void browser_opens_foursquare_page() {
		BrowserActivity browser = launch(BrowserActivity.class, new Intent().putExtra("foursquare_id", "25f90331decd8d1f3b84bc3d"));
		WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		// The page URL is built from the foursquare_id extra.
		assertEquals("http://foursquare.com/v/25f90331decd8d1f3b84bc3d?ref=FSQ_CLIENT_ID_LOCAL", shadowOf(web).getLastLoadedUrl());
	}
}
