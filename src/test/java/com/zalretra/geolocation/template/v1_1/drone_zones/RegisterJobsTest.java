/*
 * Drives RegisterActivity and ForgottenPasswordActivity through their forms. Outcomes are checked
 * on screen (toasts, finishing, started intents) and on the backend through direct HTTP calls.
 * fill() launches a fresh register screen, types the values in FIELDS order and submits. The tests
 * then wait with idle_until for any answer from the server. account_exists probes the
 * password-reset endpoint to learn whether a register attempt created an account.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: register, the register form's checks, the terms link, forgotten password.
 */
public class RegisterJobsTest extends JobTestBase {

	/**
	 * fill() pairs values[i] with FIELDS[i], so callers pass display name, full name, email,
	 * password and password again, in that order.
	 */
	private static final int[] FIELDS = {R.id.register_displayname_textview, R.id.register_fullname_textview,
		R.id.register_email_textview, R.id.register_password_textview, R.id.register_password_reenter_textview};

	/**
	 * Needs at least five values and ignores any extra ones. The submit click only starts the
	 * work, so callers wait for any server answer themselves.
	 */
	private RegisterActivity fill(String... values) {
		RegisterActivity register = launch(RegisterActivity.class, new Intent());
		for(int i = 0; i < FIELDS.length; i++) {
			((EditText) register.findViewById(FIELDS[i])).setText(values[i]);
		}
		register.findViewById(R.id.register_submit).performClick();
		return register;
	}

	/** A reset request succeeds for known emails only. */
	private static boolean account_exists(String email) throws Exception {
		JSONObject body = new JSONObject().put("email", email).put("app_name", "Drone Zones").put("api_key", API_KEY);
		return http("POST", BACKEND + "/auth/reset/", body).getJSONObject("meta").getString("success").equals("true");
	}

	@Test
	public void register_creates_account_stores_session_and_opens_map() throws Exception {
		// An 8-character random prefix keeps the username and email unique for each run.
		String name = "r" + UUID.randomUUID().toString().substring(0, 8);
		RegisterActivity register = fill(name, "Full " + name, name + "@example.com", "pass-" + name, "pass-" + name);
		idle_until("register to finish", register::isFinishing);

		// The login sends the SHA-1 of the typed password plus the app's fixed suffix. Success
		// here proves the account was stored with the password typed into the form.
		JSONObject login = new JSONObject().put("email", name + "@example.com").put("api_key", API_KEY)
			.put("password", Api.sha1("pass-" + name + "dronezones-secret"));
		JSONObject user = http("POST", BACKEND + "/auth/login/", login).getJSONObject("data").getJSONObject("User");
		assertEquals(name, user.getString("username"));
		// The register screen must have stored the new user's id and a non-empty session key in
		// prefs, and it must have started MapActivity.
		assertEquals(user.getString("id"), prefs.getString("user_id", ""));
		assertFalse(prefs.getString("session_key", "").isEmpty());
		assertEquals(MapActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void invalid_forms_toast_and_send_nothing() throws Exception {
		String name = "v" + UUID.randomUUID().toString().substring(0, 8);
		String email = name + "@example.com";
		// Each form breaks one rule: a two-character display name, a malformed email, a
		// four-character password, and a confirmation that differs only in case. messages[i] is
		// the toast expected for forms[i].
		String[][] forms = {
			{"ab", "Full", email, "secret", "secret"},
			{name, "Full", "not-an-email", "secret", "secret"},
			{name, "Full", email, "abcd", "abcd"},
			{name, "Full", email, "secret", "secreT"}};
		int[] messages = {R.string.register_display_name_length_validator_text, R.string.register_valid_email_validator_text,
			R.string.register_password_length_validator_text, R.string.register_password_same_validator_text};
		for(int i = 0; i < forms.length; i++) {
			RegisterActivity register = fill(forms[i]);
			assertEquals(context.getString(messages[i]), ShadowToast.getTextOfLatestToast());
			assertFalse(register.isFinishing());
		}
		// After 500 ms of idling, no account exists for the email and no user id was stored, so
		// none of the invalid forms reached the server.
		idle_for(500);
		assertFalse(account_exists(email));
		assertFalse(prefs.contains("user_id"));

		JSONObject taken = register_user();
		// A form that reuses an existing username passes the local checks. The server rejects it,
		// and its message is toasted word for word.
		RegisterActivity register = fill(taken.getString("username"), "Full", name + "@example.org", "secret", "secret");
		String expected = "The username " + taken.getString("username") + " is already taken";
		idle_until("the server's error", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(register.isFinishing());
	}

	@Test
	public void terms_link_opens_terms_url() {
		RegisterActivity register = launch(RegisterActivity.class, new Intent());
		register.findViewById(R.id.register_terms_of_use_textview).performClick();
		// The terms link must start an ACTION_VIEW intent whose data is the URI held in the terms
		// string resource.
		Intent view = shadowOf(register).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(context.getString(R.string.terms)), view.getData());
	}

	@Test
	public void forgotten_password_accepts_known_email_only() throws Exception {
		JSONObject user = register_user();
		ForgottenPasswordActivity known = launch(ForgottenPasswordActivity.class, new Intent());
		((EditText) known.findViewById(R.id.forgotten_password_email_textview)).setText(user.getString("email"));
		known.findViewById(R.id.forgotten_password_submit).performClick();
		// A known email finishes the screen and toasts the submit message.
		idle_until("the reset to finish", known::isFinishing);
		assertEquals(context.getString(R.string.forgotten_password_submit_msg), ShadowToast.getTextOfLatestToast());

		ForgottenPasswordActivity unknown = launch(ForgottenPasswordActivity.class, new Intent());
		((EditText) unknown.findViewById(R.id.forgotten_password_email_textview)).setText("nobody-" + user.getString("email"));
		unknown.findViewById(R.id.forgotten_password_submit).performClick();
		// An unknown email keeps the screen open and toasts the server's error text.
		String expected = "No account uses the email nobody-" + user.getString("email");
		idle_until("the server's error", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(unknown.isFinishing());
	}
}
