/*
 * Posts a review with an 8x8 JPEG through Api.postMultipart for a freshly registered user's new
 * venue. It waits until the response listener fills a one-element array, then reads the venue back
 * and downloads the stored large photo to compare its bytes with the file that was sent. A second
 * step calls MultiPartRequest.deliverResponse directly with a non-JSON body, without any network,
 * to check where a parse failure goes.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.graphics.Bitmap;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job: post a review with a photo as a multipart form (Api.postMultipart).
 */
public class MultiPartRequestTest extends JobTestBase {

	@Test
	public void multipart_review_stores_text_and_photo() throws Exception {
		JSONObject user = register_user();
		int venue_id = add_venue(user, "Photo Field", null);
		// The JPEG is written to the app's cache directory so that the request gets a real file to
		// read.
		File photo_file = new File(context.getCacheDir(), "review_photo.jpg");
		try(FileOutputStream out = new FileOutputStream(photo_file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		byte[] photo_bytes = Files.readAllBytes(photo_file.toPath());
		assertTrue(photo_bytes.length > 0);

		Map<String, String> fields = new HashMap<String, String>();
		fields.put("venue_id", String.valueOf(venue_id));
		fields.put("review_text", "Wide open field");
		fields.put("q1", "4.0");
		fields.put("q2", "3.0");
		fields.put("q3", "5.0");
		fields.put("q4", "2.0");
		fields.put("user_id", user.getString("id"));
		fields.put("session_key", user.getString("session_key"));
		fields.put("api_key", API_KEY);
		// A one-element array lets the lambda store the answer, because captured locals must be
		// effectively final; idle_until polls it.
		JSONObject[] answer = new JSONObject[1];
		new Api(context).postMultipart("/review", fields, photo_file, context, response -> answer[0] = response, error -> {});
		idle_until("the server's answer", () -> answer[0] != null);

		assertEquals("true", answer[0].getJSONObject("meta").getString("success"));
		int review_id = answer[0].getJSONObject("data").getJSONObject("Review").getInt("id");
		// The venue is new, so its first listed review is the one just posted. Its large photo URL
		// must serve exactly the uploaded bytes.
		JSONObject review = get_venue(user, venue_id).getJSONArray("Review").getJSONObject(0);
		assertEquals(review_id, review.getInt("id"));
		assertEquals("Wide open field", review.getString("review_text"));
		String url = review.getJSONArray("Photo").getJSONObject(0).getJSONObject("url").getString("large");
		try(InputStream in = new URL(url).openStream()) {
			assertArrayEquals(photo_bytes, in.readAllBytes());
		}

		// an answer that is not JSON reaches the error listener
		VolleyError[] error = new VolleyError[1];
		// The listener on this error path records the error so that its type can be checked after
		// the synchronous call.
		new MultiPartRequest(Request.Method.POST, url, fields, photo_file, response -> {}, e -> error[0] = e).deliverResponse("<html>busy</html>");
		assertTrue(error[0] instanceof ParseError);
	}
}
