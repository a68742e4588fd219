package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the job tests: starts the stub servers, waits for answers while idling the main
 * looper, and sets up server state directly over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	protected static final String BACKEND = "http://localhost:8710";
	protected static final String APP = BACKEND + "/geolocation/drone_zones";
	protected static final String API_KEY = "dronezones-key";

	protected Context context;
	protected SharedPreferences prefs;

	@Before
	public void start_servers() {
		stubserver.StubServers.start();
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences(context.getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE);
		VenueManager.getInstance().clear();
	}

	/** Idles the main looper until the condition holds, failing after ten seconds. */
	protected void idle_until(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while(true) {
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Idles for a while when the thing to wait for is that nothing happens. */
	protected void idle_for(long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while(System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected <T extends Activity> T launch(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent.setClass(context, activity)).setup().get();
	}

	/** The next Activity the given one started, launched with its own Intent. */
	protected <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no Activity started by " + from.getClass().getSimpleName(), next != null);
		assertTrue("started " + next.getComponent().getClassName(), next.getComponent().getClassName().equals(expected.getName()));
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Every visible text under a view, in order. */
	protected static List<String> texts(View view) {
		List<String> found = new ArrayList<String>();
		collect_texts(view, found);
		return found;
	}

	private static void collect_texts(View view, List<String> found) {
		if(view.getVisibility() != View.VISIBLE) {
			return;
		}
		if(view instanceof TextView) {
			found.add(((TextView) view).getText().toString());
		}
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect_texts(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	protected static JSONObject http(String method, String url, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if(body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try(OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		try(InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Registers a fresh user on the server; returns its User JSON with the plain password added. */
	protected static JSONObject register_user() throws Exception {
		String name = "u" + UUID.randomUUID().toString().substring(0, 8);
		String password = "secret-" + name;
		JSONObject body = new JSONObject().put("username", name).put("fullname", "Full " + name)
			.put("email", name + "@example.com").put("api_key", API_KEY)
			.put("password", Api.sha1(password + "dronezones-secret"));
		JSONObject user = http("POST", BACKEND + "/auth/register/", body).getJSONObject("data").getJSONObject("User");
		return user.put("email", name + "@example.com").put("plain_password", password);
	}

	/** What the app keeps of a user's password: the hash the server takes. */
	protected static String stored_password(JSONObject user) throws Exception {
		return Api.sha1(user.getString("plain_password") + "dronezones-secret");
	}

	/** Registers a fresh user and stores its session as the app does after logging in. */
	protected JSONObject log_in_new_user() throws Exception {
		JSONObject user = register_user();
		prefs.edit().putString("user_id", user.getString("id")).putString("session_key", user.getString("session_key"))
			.putString("email", user.getString("email")).putString("password", stored_password(user))
			.putString("username", user.getString("username")).commit();
		return user;
	}

	protected static JSONObject session(JSONObject user) throws Exception {
		return new JSONObject().put("api_key", API_KEY).put("user_id", user.getString("id")).put("session_key", user.getString("session_key"));
	}

	/** Adds a venue on the server for the user; returns its id. */
	protected static int add_venue(JSONObject user, String name, String foursquare_id) throws Exception {
		JSONObject body = session(user).put("name", name).put("latitude", "51.5").put("longitude", "-0.12");
		if(foursquare_id != null) {
			body.put("foursquare_id", foursquare_id);
		}
		return http("POST", APP + "/add_venue/", body).getJSONObject("data").getJSONObject("Venue").getInt("id");
	}

	/** Posts a review as the app's form does; returns its id. */
	protected static int add_review(JSONObject user, int venue_id, String text) throws Exception {
		String form = "api_key=" + API_KEY + "&user_id=" + user.getString("id") + "&session_key=" + user.getString("session_key")
			+ "&venue_id=" + venue_id + "&review_text=" + URLEncoder.encode(text, "UTF-8") + "&q1=4.0&q2=3.0&q3=5.0&q4=2.0";
		HttpURLConnection connection = (HttpURLConnection) new URL(APP + "/review/").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try(OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try(InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getJSONObject("Review").getInt("id");
		}
	}

	/** Reads a venue as the user sees it: data with "Venue" and "Review". */
	protected static JSONObject get_venue(JSONObject user, int venue_id) throws Exception {
		return http("GET", APP + "/venue/?api_key=" + API_KEY + "&user_id=" + user.getString("id")
			+ "&session_key=" + user.getString("session_key") + "&venue_id=" + venue_id, null).getJSONObject("data");
	}
}
