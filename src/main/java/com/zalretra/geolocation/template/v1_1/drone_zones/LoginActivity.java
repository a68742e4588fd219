/*
 * Sends the typed email and a hashed password to /auth/login. On success it saves the returned
 * user and session to the app's shared preferences, then returns RESULT_OK with success set. A
 * failure reply shows each server error as a centred toast and keeps the screen open, and a
 * network error shows a general toast.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs a user in and hands "success" back to the screen that opened it. Leaving without logging
 * in returns no Intent, so the caller finishes.
 */
public class LoginActivity extends Activity {

	private Api api;
	private SharedPreferences sharedPreferences;
	private EditText email;
	private EditText password;
	private Button submit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		api = new Api(getApplicationContext());
		// The same preferences file that MapActivity reads the session from.
		sharedPreferences = getApplicationContext().getSharedPreferences(getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE);

		email = (EditText) findViewById(R.id.login_email_textview);
		password = (EditText) findViewById(R.id.login_password_textview);
		submit = (Button) findViewById(R.id.login_submit);

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login(email.getText().toString(), password.getText().toString());
			}
		});

		// Registering opens the map itself, so this screen closes without a result.
		findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
				finish();
			}
		});

		findViewById(R.id.login_forgotten_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not finished, so going back from the forgotten-password screen returns here.
				startActivity(new Intent(getApplicationContext(), ForgottenPasswordActivity.class));
			}
		});
	}

	/**
	 * The password is never sent as typed: client_secret is appended and the result is hashed with
	 * Api.sha1, the same value that is stored later. A JSONException while building params is only
	 * printed, and the request is still sent.
	 */
	public void login(final String email, final String password) {
		JSONObject params = new JSONObject();

		try {
			params.put("email", email);
			params.put("password", Api.sha1(password + api.client_secret));
			params.put("api_key", api.api_key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		api.post("/auth/login", params, getApplicationContext(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// The server's success flag is compared as the string "false". Any other value
					// takes the success branch.
					if(response.getJSONObject("meta").getString("success").equals("false")) {
						JSONArray errors = response.getJSONArray("errors");
						// Shows one toast per entry in errors, so several errors queue several
						// toasts.
						for(int i = 0; i < errors.length(); i++) {
							Toast toast_error_msg = Toast.makeText(LoginActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT);
							toast_error_msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast_error_msg.show();
						}
					} else {
						// The same keys the screens' re-login code reads; the password is kept, only
						// as the hash the server takes, so they can log in again when the session
						// runs out.
						JSONObject user = response.getJSONObject("data").getJSONObject("User");
						// commit writes synchronously, so the session is stored before finish runs
						// and before the caller reacts to the result.
						sharedPreferences.edit()
							.putString("user_id", user.getString("id"))
							.putString("email", email)
							.putString("password", Api.sha1(password + api.client_secret))
							.putString("fullname", user.getString("fullname"))
							.putString("username", user.getString("username"))
							.putString("photo", user.getString("photo"))
							.putString("session_key", user.getString("session_key"))
							.commit();

						setResult(RESULT_OK, new Intent().putExtra("success", true));
						finish();
					}
				} catch (JSONException e) {
					// A reply missing an expected key is only logged: no toast is shown and the
					// screen stays open.
					Log.v("login", e.toString());
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.v("request", error.toString());
				// A network or HTTP failure shows only the general error toast, and the form keeps
				// its input for another try.
				Toast.makeText(LoginActivity.this, getString(R.string.toast_general_error), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
