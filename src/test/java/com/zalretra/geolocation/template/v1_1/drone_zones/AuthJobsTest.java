/*
 * Checks that a launch with no stored session ends on the login screen. It also checks that a
 * correct login stores the session and returns success, and that a wrong password shows the
 * server's error and stores nothing.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: start, log in.
 */
public class AuthJobsTest extends JobTestBase {

	@Test
	public void launcher_without_session_opens_login() {
		// The prefs start without a session, so MapActivity's /venues reply takes the
		// invalid-session branch and starts LoginActivity for result.
		MapActivity map = launch(MapActivity.class, new Intent());
		idle_until("the login screen", () -> shadowOf(map).peekNextStartedActivityForResult() != null);
		Intent login = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}

	@Test
	public void login_stores_session_and_returns_success() throws Exception {
		// Registered directly over HTTP, so the login screen is the first app code to see this
		// user.
		JSONObject user = register_user();
		LoginActivity login = launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.login_email_textview)).setText(user.getString("email"));
		((EditText) login.findViewById(R.id.login_password_textview)).setText(user.getString("plain_password"));
		login.findViewById(R.id.login_submit).performClick();
		// finish is reached only after the preferences commit, so once isFinishing is true the
		// stored values can be read.
		idle_until("login to finish", login::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("success", false));
		assertEquals(user.getString("id"), prefs.getString("user_id", ""));
		assertEquals(stored_password(user), prefs.getString("password", ""));
		assertNotEquals("", prefs.getString("session_key", ""));
		// Logging in issues a session key that differs from the one returned at registration.
		assertNotEquals(user.getString("session_key"), prefs.getString("session_key", ""));
	}

	@Test
	public void login_with_wrong_password_toasts_and_stores_nothing() throws Exception {
		JSONObject user = register_user();
		LoginActivity login = launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.login_email_textview)).setText(user.getString("email"));
		((EditText) login.findViewById(R.id.login_password_textview)).setText("wrong");
		login.findViewById(R.id.login_submit).performClick();
		idle_until("the error toast", () -> ShadowToast.getLatestToast() != null);

		// The toast text is the server's own error entry, shown as LoginActivity received it.
		assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(prefs.contains("session_key"));
	}
}
