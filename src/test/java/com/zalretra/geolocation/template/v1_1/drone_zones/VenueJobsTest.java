/*
 * Drives VenueActivity, ReviewActivity and ProfileActivity against the backend. Each test
 * registers or logs in users through JobTestBase helpers, seeds venues and reviews over HTTP,
 * launches a screen, and waits with idle_until for its loads. It then acts on views and checks
 * both the screen and the server's copy, read through reviews_on_server. Results between screens
 * are passed by hand with receiveResult, and pick_photo answers the photo chooser with a JPEG
 * written to the cache directory. Overwriting session_key in prefs forces the re-login paths, and
 * a system property set around one submit must lead to the general error toast.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: write a review (with and without a photo), view a venue and its gallery, like and unlike,
 * report and delete a review, view a profile; re-login when the session has expired.
 */
public class VenueJobsTest extends JobTestBase {

	@Test
	public void written_review_reaches_server_and_shows_on_venue() throws Exception {
		JSONObject me = log_in_new_user();
		int venue_id = add_venue(me, "Quiet meadow", null);
		// Tapping the submit-review button starts ReviewActivity, and follow() hands back that
		// started screen, already showing the venue's name.
		VenueActivity venue = open_venue(venue_id);
		venue.findViewById(R.id.venue_submit_review).performClick();
		ReviewActivity review = follow(venue, ReviewActivity.class);
		assertEquals("Quiet meadow", ((TextView) review.findViewById(R.id.review_venue_name)).getText().toString());
		rate(review, 4, 3, 5, 2);
		((EditText) review.findViewById(R.id.review_review_text)).setText("Flat and calm");
		review.findViewById(R.id.review_submit).performClick();
		// Submitting posts the review asynchronously, and the screen finishes only after the
		// server answers.
		idle_until("the review to be sent", review::isFinishing);

		// The review screen finishes with result code 102 and review_added=true. Passing both back
		// to the venue makes it reload and show the new row.
		assertEquals(102, shadowOf(review).getResultCode());
		assertTrue(shadowOf(review).getResultIntent().getBooleanExtra("review_added", false));
		JSONObject posted = reviews_on_server(me, venue_id).getJSONObject(0);
		assertEquals("Flat and calm", posted.getString("review_text"));
		// Ratings are stored as one-decimal strings, so a rating of 4 reads as "4.0".
		assertEquals("4.0 3.0 5.0 2.0", posted.getString("q1") + " " + posted.getString("q2") + " " + posted.getString("q3") + " " + posted.getString("q4"));

		shadowOf(venue).receiveResult(review.getIntent(), shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
		idle_until("the new review row", () -> rows(venue).getChildCount() == 1);
		assertTrue(texts(rows(venue).getChildAt(0)).contains("Flat and calm"));
	}

	@Test
	public void empty_text_warns_and_unrated_review_asks_first() throws Exception {
		JSONObject me = log_in_new_user();
		int venue_id = add_venue(me, "Open field", null);
		ReviewActivity review = launch(ReviewActivity.class, new Intent().putExtra("id", venue_id).putExtra("venue_name", "Open field"));
		// With no text, submitting shows a dialog titled with the text-length header and sends
		// nothing.
		review.findViewById(R.id.review_submit).performClick();
		assertEquals(context.getString(R.string.review_text_length_header), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		((EditText) review.findViewById(R.id.review_review_text)).setText("No stars");
		// With text but every bar at zero, a confirmation dialog appears instead. After 300 ms of
		// idling, the server still has no review.
		review.findViewById(R.id.review_submit).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.review_ratings_no_rated_header), shadowOf(ask).getTitle());
		idle_for(300);
		assertEquals(0, reviews_on_server(me, venue_id).length());

		// Confirming posts the review without ratings, and the screen finishes.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle_until("the review to be sent", review::isFinishing);
		assertEquals("No stars", reviews_on_server(me, venue_id).getJSONObject(0).getString("review_text"));
	}

	@Test
	public void review_photo_reaches_server_and_venue_gallery() throws Exception {
		JSONObject me = log_in_new_user();
		int venue_id = add_venue(me, "Photo field", null);
		ReviewActivity review = launch(ReviewActivity.class, new Intent().putExtra("id", venue_id).putExtra("venue_name", "Photo field"));
		File jpeg = pick_photo(review);
		// Robolectric's legacy graphics (native has no Linux Arm build) names a decoded Bitmap after its Uri
		Bitmap shown = ((BitmapDrawable) ((ImageView) review.findViewById(R.id.review_photo)).getDrawable()).getBitmap();
		assertTrue(shadowOf(shown).getDescription(), shadowOf(shown).getDescription().contains(Uri.fromFile(jpeg).toString()));

		rate(review, 5, 5, 5, 5);
		((EditText) review.findViewById(R.id.review_review_text)).setText("See the photo");
		review.findViewById(R.id.review_submit).performClick();
		idle_until("the review to be sent", review::isFinishing);
		// The server lists one photo on the posted review.
		assertEquals(1, reviews_on_server(me, venue_id).getJSONObject(0).getJSONArray("Photo").length());

		VenueActivity venue = open_venue(venue_id);
		// The gallery becomes visible only after the photos load. It then holds one thumbnail, and
		// the review row shows its photo marker.
		idle_until("the gallery", () -> venue.findViewById(R.id.venue_gallery).getVisibility() == View.VISIBLE);
		ViewGroup gallery = (ViewGroup) venue.findViewById(R.id.venue_gallery_container);
		assertEquals(1, gallery.getChildCount());
		assertEquals(View.VISIBLE, rows(venue).getChildAt(0).findViewById(R.id.venue_review_photo).getVisibility());

		View pager = venue.findViewById(R.id.venue_gallery_pager);
		// Tapping a thumbnail opens the pager. The first back press closes only the pager, and the
		// second finishes the activity.
		gallery.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, pager.getVisibility());
		venue.onBackPressed();
		assertEquals(View.GONE, pager.getVisibility());
		assertFalse(venue.isFinishing());
		venue.onBackPressed();
		assertTrue(venue.isFinishing());
	}

	@Test
	public void removed_photo_is_not_uploaded() throws Exception {
		JSONObject me = log_in_new_user();
		int venue_id = add_venue(me, "Plain field", null);
		ReviewActivity review = launch(ReviewActivity.class, new Intent().putExtra("id", venue_id).putExtra("venue_name", "Plain field"));
		pick_photo(review);
		// With a photo picked, tapping the container asks to remove it. Confirming brings back the
		// placeholder text that pick_photo saw hidden.
		review.findViewById(R.id.review_photo_container).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle_until("the photo to go", () -> review.findViewById(R.id.review_photo_text).getVisibility() == View.VISIBLE);

		rate(review, 5, 5, 5, 5);
		((EditText) review.findViewById(R.id.review_review_text)).setText("Changed my mind");
		review.findViewById(R.id.review_submit).performClick();
		idle_until("the review to be sent", review::isFinishing);
		// The review is posted with an empty Photo array, so the removed file is not sent.
		assertEquals(0, reviews_on_server(me, venue_id).getJSONObject(0).getJSONArray("Photo").length());
	}

	@Test
	public void review_that_cannot_be_sent_stays_on_screen() throws Exception {
		JSONObject me = log_in_new_user();
		int venue_id = add_venue(me, "Offline field", null);
		ReviewActivity review = launch(ReviewActivity.class, new Intent().putExtra("id", venue_id).putExtra("venue_name", "Offline field"));
		rate(review, 4, 4, 4, 4);
		((EditText) review.findViewById(R.id.review_review_text)).setText("Kept for later");
		// The property is cleared in finally so that later tests reach the server normally. The
		// wait stays inside the try so the property holds until the error toast appears.
		System.setProperty("stub.backend.unavailable", "true");
		try {
			review.findViewById(R.id.review_submit).performClick();
			idle_until("the error toast", () -> ShadowToast.getLatestToast() != null);
		} finally {
			System.clearProperty("stub.backend.unavailable");
		}
		// The failed post leaves the screen open with the typed text and no review on the server.
		assertEquals(context.getString(R.string.toast_general_error), ShadowToast.getTextOfLatestToast());
		assertFalse(review.isFinishing());
		assertEquals("Kept for later", ((EditText) review.findViewById(R.id.review_review_text)).getText().toString());
		assertEquals(0, reviews_on_server(me, venue_id).length());
	}

	@Test
	public void venue_shows_details_averages_and_reviews() throws Exception {
		// Another user creates the venue, with a Foursquare id, and writes the review. A new user
		// then views it, so the row belongs to someone else.
		JSONObject other = register_user();
		int venue_id = add_venue(other, "hill park drone field", "25f90331decd8d1f3b84bc3d");
		add_review(other, venue_id, "Good grass");
		log_in_new_user();
		VenueActivity venue = open_venue(venue_id);
		JSONObject server_venue = get_venue(other, venue_id).getJSONObject("Venue");

		assertEquals("Hill park drone field", ((TextView) venue.findViewById(R.id.venue_name)).getText().toString());
		// The address text ends with "\n(Show on Map)", which is the part that the map test taps
		// to show the venue.
		assertEquals("Frenchay Park Road, Bristol, BS16 1LG\n(Show on Map)", ((TextView) venue.findViewById(R.id.venue_address)).getText().toString());
		int[] bars = {R.id.venue_q1_ratingbar, R.id.venue_q2_ratingbar, R.id.venue_q3_ratingbar, R.id.venue_q4_ratingbar};
		for(int i = 0; i < 4; i++) {
			// Each bar shows the matching q<n>_average from the server, within 0.01.
			assertEquals((float) server_venue.getDouble("q" + (i + 1) + "_average"), ((RatingBar) venue.findViewById(bars[i])).getRating(), 0.01f);
		}
		View row = rows(venue).getChildAt(0);
		assertEquals(other.getString("username"), text(row, R.id.venue_review_username));
		// Zero likes reads "0 likes", while one like reads "1 like" in the singular.
		assertEquals("0 likes", text(row, R.id.venue_review_like_count));
		assertEquals("Good grass", text(row, R.id.venue_review_text));
		assertFalse(text(row, R.id.venue_review_timestamp).isEmpty());
		// A review without photos hides the photo marker.
		assertEquals(View.GONE, row.findViewById(R.id.venue_review_photo).getVisibility());
	}

	@Test
	public void unknown_venue_toasts_the_error() throws Exception {
		log_in_new_user();
		// For an id the server does not know, the loading indicator still ends, so open_venue
		// returns. The server's error text is toasted and no rows are added.
		VenueActivity venue = open_venue(999999);
		assertEquals("Unknown venue", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(venue).getChildCount());
	}

	@Test
	public void like_then_unlike_updates_row_and_server() throws Exception {
		JSONObject other = register_user();
		int venue_id = add_venue(other, "Like field", null);
		add_review(other, venue_id, "Like me");
		JSONObject me = log_in_new_user();
		View row = rows(open_venue(venue_id)).getChildAt(0);
		ImageView like = (ImageView) row.findViewById(R.id.venue_review_like);

		// The row changes at once on the click, both the count text and the drawable, and
		// idle_until then waits for the server's like_count to follow.
		like.performClick();
		assertEquals("1 like", text(row, R.id.venue_review_like_count));
		assertEquals(R.drawable.liked, shadowOf(like.getDrawable()).getCreatedFromResId());
		idle_until("the like on the server", () -> like_count(me, venue_id) == 1);

		// A second click unlikes, and the count goes back to 0 on screen and on the server.
		like.performClick();
		assertEquals("0 likes", text(row, R.id.venue_review_like_count));
		assertEquals(R.drawable.like, shadowOf(like.getDrawable()).getCreatedFromResId());
		idle_until("the unlike on the server", () -> like_count(me, venue_id) == 0);
	}

	@Test
	public void report_reaches_server() throws Exception {
		JSONObject other = register_user();
		int venue_id = add_venue(other, "Report field", null);
		int review_id = add_review(other, venue_id, "Rude words");
		log_in_new_user();
		VenueActivity venue = open_venue(venue_id);
		// System.out is swapped for a buffer so the report's log line can be read. finally
		// restores the original stream even if the wait fails.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		try {
			// A row written by someone else offers only Report.
			assertEquals("[Report]", choose_option(rows(venue).getChildAt(0), "Report").toString());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText("Offensive");
			// The report dialog's view is an EditText, and the reason typed into it must appear in
			// the log.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// the stand-in keeps reports in memory only and logs each; the app toasts once, on success
			idle_until("the report answer", () -> ShadowToast.shownToastCount() == 1);
		} finally {
			System.setOut(out);
		}
		String kept = log.toString();
		// The buffer must name the reported review's id and the reason that was typed.
		assertTrue(kept, kept.contains("review reported") && kept.contains("\"review_id\":" + review_id) && kept.contains("Offensive"));
		assertEquals(context.getString(R.string.venue_review_reported_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void delete_own_review_hides_row_and_server_drops_it() throws Exception {
		JSONObject other = register_user();
		int venue_id = add_venue(other, "Delete field", null);
		add_review(other, venue_id, "Theirs");
		JSONObject me = log_in_new_user();
		add_review(me, venue_id, "Mine");
		VenueActivity venue = open_venue(venue_id);
		// Rows are in the order the reviews were added. Row 0 is the other user's and offers only
		// Report, and it is dismissed without picking anything.
		assertEquals("[Report]", choose_option(rows(venue).getChildAt(0), null).toString());

		View mine = rows(venue).getChildAt(1);
		// The viewer's own row offers only Delete.
		assertEquals("[Delete]", choose_option(mine, "Delete").toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming hides the row as GONE instead of removing it from the container, and the
		// server then lists only the other review.
		idle_until("the row to hide", () -> mine.getVisibility() == View.GONE);
		JSONArray left = reviews_on_server(me, venue_id);
		assertEquals(1, left.length());
		assertEquals("Theirs", left.getJSONObject(0).getString("review_text"));
	}

	@Test
	public void profile_shows_counts_and_live_reviews() throws Exception {
		JSONObject author = register_user();
		int venue_id = add_venue(author, "Profile field", null);
		int kept = add_review(author, venue_id, "Still here");
		add_review(author, venue_id, "Also here");
		int gone = add_review(author, venue_id, "Taken back");
		// One of the three reviews is deleted through the API and another user likes one, so the
		// profile must show 2 reviews and 1 like received.
		http("POST", APP + "/delete/", session(author).put("review_id", gone).put("venue_id", venue_id));
		JSONObject me = log_in_new_user();
		http("POST", APP + "/like/", session(me).put("review_id", kept).put("receiver_id", author.getInt("id")).put("venue_id", venue_id));

		ProfileActivity profile = launch(ProfileActivity.class, new Intent().putExtra("profile_id", author.getInt("id")));
		View page = profile.getWindow().getDecorView();
		// The profile loads asynchronously, and a non-empty username marks the load as done.
		idle_until("the profile", () -> text(page, R.id.profile_username).length() > 0);
		assertEquals(author.getString("username"), text(page, R.id.profile_username));
		assertEquals("2", text(page, R.id.profile_review_count));
		assertEquals("1", text(page, R.id.profile_likes_received_count));
		ViewGroup reviews = (ViewGroup) page.findViewById(R.id.profile_reviews_wrapper);
		// Only live reviews are listed, in the order they were written, and the liked one shows "1
		// like".
		assertEquals(2, reviews.getChildCount());
		assertEquals("Also here", text(reviews.getChildAt(1), R.id.venue_review_text));
		assertEquals("Still here", text(reviews.getChildAt(0), R.id.venue_review_text));
		assertEquals("1 like", text(reviews.getChildAt(0), R.id.venue_review_like_count));
	}

	@Test
	public void expired_session_logs_in_again_with_stored_credentials() throws Exception {
		JSONObject me = log_in_new_user();
		int venue_id = add_venue(me, "Relogin field", null);
		// Overwriting session_key makes the next request carry a key the server rejects. The venue
		// must still load, which means a new, non-empty key was stored.
		prefs.edit().putString("session_key", "expired").commit();
		VenueActivity venue = launch(VenueActivity.class, new Intent().putExtra("id", venue_id));
		idle_until("the venue", () -> text(venue.getWindow().getDecorView(), R.id.venue_name).equals("Relogin field"));
		assertNotEquals("expired", prefs.getString("session_key", "expired"));
		assertNotEquals("", prefs.getString("session_key", ""));

		// The same silent re-login must work for the profile load and for a review submit, each
		// time starting from an expired key.
		prefs.edit().putString("session_key", "expired").commit();
		ProfileActivity profile = launch(ProfileActivity.class, new Intent().putExtra("profile_id", me.getInt("id")));
		idle_until("the profile", () -> text(profile.getWindow().getDecorView(), R.id.profile_username).length() > 0);

		prefs.edit().putString("session_key", "expired").commit();
		ReviewActivity review = launch(ReviewActivity.class, new Intent().putExtra("id", venue_id).putExtra("venue_name", "Relogin field"));
		rate(review, 4, 4, 4, 4);
		((EditText) review.findViewById(R.id.review_review_text)).setText("After login");
		review.findViewById(R.id.review_submit).performClick();
		idle_until("the review to be sent", review::isFinishing);
		assertEquals("After login", reviews_on_server(me, venue_id).getJSONObject(0).getString("review_text"));
		// only the hash the server takes is ever kept
		assertEquals(stored_password(me), prefs.getString("password", ""));
	}

	@Test
	public void expired_session_without_credentials_opens_login_and_leaving_it_finishes() throws Exception {
		JSONObject me = register_user();
		int venue_id = add_venue(me, "Login field", null);
		// Prefs get only user_id and an expired key here, so instead of a silent re-login the
		// login screen is started for a result.
		prefs.edit().putString("user_id", me.getString("id")).putString("session_key", "expired").commit();
		VenueActivity venue = launch(VenueActivity.class, new Intent().putExtra("id", venue_id));
		idle_until("the login screen", () -> shadowOf(venue).peekNextStartedActivityForResult() != null);
		Intent login = shadowOf(venue).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The venue stays open while login is pending, and cancelling the login finishes it.
		assertFalse(venue.isFinishing());
		shadowOf(venue).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(venue.isFinishing());
	}

	private VenueActivity open_venue(int venue_id) {
		VenueActivity venue = launch(VenueActivity.class, new Intent().putExtra("id", venue_id));
		// The reviews loading indicator turns GONE both after a load and after a server error, as
		// the unknown-venue test relies on.
		idle_until("the venue", () -> venue.findViewById(R.id.venue_loading_reviews).getVisibility() == View.GONE);
		return venue;
	}

	private static ViewGroup rows(VenueActivity venue) {
		// One child view per review, in list order; hidden rows stay in the container.
		return (ViewGroup) venue.findViewById(R.id.venue_reviews_wrapper);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Picks a new JPEG through the review's photo chooser; returns its file. */
	private File pick_photo(ReviewActivity review) throws Exception {
		review.findViewById(R.id.review_photo_container).performClick();
		// The chooser must be an ACTION_CHOOSER intent. Its answer is a 64x48 JPEG that ImageIO
		// writes to a fixed file name, replaced on each call.
		Intent chooser = shadowOf(review).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		File jpeg = new File(context.getCacheDir(), "picked.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		shadowOf(review).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		// A hidden placeholder text shows that the screen took the photo.
		assertEquals(View.GONE, review.findViewById(R.id.review_photo_text).getVisibility());
		return jpeg;
	}

	/**
	 * Sets all four bars directly, without touch events. Every bar left at 0 counts as unrated.
	 */
	private static void rate(ReviewActivity review, float q1, float q2, float q3, float q4) {
		((RatingBar) review.findViewById(R.id.review_q1_ratingbar)).setRating(q1);
		((RatingBar) review.findViewById(R.id.review_q2_ratingbar)).setRating(q2);
		((RatingBar) review.findViewById(R.id.review_q3_ratingbar)).setRating(q3);
		((RatingBar) review.findViewById(R.id.review_q4_ratingbar)).setRating(q4);
	}

	/** Opens a row's review options (the context menu dialog), picks the titled item if given; returns the offered titles. */
	private static List<String> choose_option(View row, String title) {
		row.findViewById(R.id.venue_review_more).performClick();
		// The options dialog is the latest one shown, and its titles are read from the list
		// adapter.
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<String>();
		for(int i = 0; i < options.getAdapter().getCount(); i++) {
			titles.add(options.getAdapter().getItem(i).toString());
		}
		// A given title is clicked at its index. A null title dismisses the dialog, so the caller
		// only inspects what is offered.
		if(title != null) {
			options.performItemClick(null, titles.indexOf(title), 0);
		} else {
			ShadowDialog.getLatestDialog().dismiss();
		}
		return titles;
	}

	/** The venue's reviews as the server lists them (usable inside idle_until). */
	private static JSONArray reviews_on_server(JSONObject user, int venue_id) {
		// Checked exceptions are wrapped in RuntimeException so the call fits inside idle_until's
		// lambda.
		try {
			return get_venue(user, venue_id).getJSONArray("Review");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static int like_count(JSONObject user, int venue_id) {
		// Looks only at the first listed review, which is the one the like test seeds; a missing
		// like_count reads as 0.
		return reviews_on_server(user, venue_id).optJSONObject(0).optInt("like_count");
	}
}
