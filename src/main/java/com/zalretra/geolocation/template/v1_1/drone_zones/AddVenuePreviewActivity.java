/*
 * Shows a chosen venue on a fixed map with its name, lets the user confirm or edit that name, and
 * submits it to the server's add-venue endpoint. The Done button and the menu item run the same
 * check and call post_venue, which sends the stored user id and session key with the venue data.
 * When the server reports an expired session, post_venue either logs in again with stored
 * credentials and retries, or opens LoginActivity and retries from onActivityResult once that
 * reports success. A successful submission closes this screen and opens ReviewActivity for the new
 * venue.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddVenuePreviewActivity extends FragmentActivity {

	/**
	 * Request code checked in onActivityResult; on that result the returned id opens
	 * VenueActivity.
	 */
	private static int SUBMIT_REVIEW = 102;
	private Api api;
	private SharedPreferences sharedPreferences;
	private GoogleMap map;
	private TextView venue_name_txt;
	private String name;
	private String foursquare_id;
	private double latitude;
	private double longitude;
	private String address;
	private EditText venue_name_edit_text;
	/**
	 * Chooses between the editable field and the fixed label for the name; read from the
	 * can_edit_name extra, which AddVenueActivity sets to false.
	 */
	private Boolean show_venue_name_edittext = false;
	private Button done_btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_add_venue_preview);

			api = new Api(getApplicationContext());
			// Preferences are opened in private mode (0) under the name from
			// shared_preferences_identifier; they hold the user id, session key and login details
			// that post_venue reads.
			sharedPreferences =	getApplicationContext().getSharedPreferences(getResources().getString(R.string.shared_preferences_identifier), 0);

			Bundle intent_bundle = getIntent().getExtras();
			String venue_name = intent_bundle.getString("venue_name");

			venue_name_txt = (TextView)findViewById(R.id.add_venue_preview_venue_name);
			venue_name_edit_text = (EditText)findViewById(R.id.add_venue_preview_venue_name_edittext);
			done_btn = (Button)findViewById(R.id.add_venue_preview_done_btn);

			name = intent_bundle.getString("name");
			foursquare_id = intent_bundle.getString("foursquare_id");
			latitude = intent_bundle.getDouble("latitude");
			longitude = intent_bundle.getDouble("longitude");
			address = intent_bundle.getString("address");
			show_venue_name_edittext = intent_bundle.getBoolean("can_edit_name", false);

			if(show_venue_name_edittext) {
				venue_name_edit_text.setVisibility(View.VISIBLE);
				venue_name_txt.setVisibility(View.GONE);
			} else {
				venue_name_edit_text.setVisibility(View.GONE);
				venue_name_txt.setVisibility(View.VISIBLE);
			}

			venue_name_txt.setText(name);

			// A venue_name extra prefills the editable field and puts the cursor after its last
			// character.
			if(venue_name != null) {
				venue_name_edit_text.setText(venue_name);
				int position = venue_name_edit_text.length();
				venue_name_edit_text.setSelection(position);
			}

			// The map may not be ready yet, so the same setup is tried again in onResume until it
			// succeeds.
			setUpMapIfNeeded();

			done_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// When the name is editable, the typed text replaces the name from the intent
					// before validation; an empty name shows a centred toast instead of posting.
					if(show_venue_name_edittext) {
						name = venue_name_edit_text.getText().toString();
					}

					if(name.length() > 0) {
						post_venue();
					} else {
						Toast toast_error_msg = Toast.makeText(AddVenuePreviewActivity.this, getString(R.string.add_venue_preview_venue_name_validation_length_text), Toast.LENGTH_SHORT);
						toast_error_msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast_error_msg.show();
					}
				}
			});
		} catch (Exception e) {}
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_add_venue, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {

		case R.id.add_venue_preview_done:

			// Same rule as the Done button: the name, taken from the field when editable, must be
			// non-empty before posting.
			if(show_venue_name_edittext) {
				name = venue_name_edit_text.getText().toString();
			}

			if(name.length() > 0) {
				post_venue();
			} else {
				Toast toast_error_msg = Toast.makeText(this, getString(R.string.add_venue_preview_venue_name_validation_length_text), Toast.LENGTH_SHORT);
				toast_error_msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast_error_msg.show();
			}

			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setUpMapIfNeeded() {
		try {
			// Setup happens only once: after map is set, later calls do nothing. If getMap returns
			// null the field stays null and the next onResume tries again.
			if (map == null) {
				map = ((SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.add_venue_preview_map)).getMap();
				if (map != null) {
					// Gestures and zoom controls are off, so the map stays a still preview centred
					// at zoom level 16 on the venue.
					map.getUiSettings().setAllGesturesEnabled(false);
					map.getUiSettings().setZoomControlsEnabled(false);
					map.moveCamera(CameraUpdateFactory
							.newLatLngZoom(new LatLng(latitude, longitude), 16));
					Marker m = map.addMarker(new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.title(name)
					.snippet(address)
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.marker)));
					// Opens the marker's info window straight away, so the name and address show
					// without a tap.
					m.showInfoWindow();

				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Each call reads user_id and session_key afresh from preferences, so a retry after a new
	 * login sends the new session key. Coordinates are sent as strings.
	 */
	private void post_venue() {

		JSONObject params = new JSONObject();

		try {
			params.put("api_key", api.api_key);
			params.put("user_id", sharedPreferences.getString("user_id", ""));
			params.put("session_key", sharedPreferences.getString("session_key", ""));
			params.put("latitude", String.valueOf(latitude));
			params.put("longitude", String.valueOf(longitude));
			params.put("name", name);
			params.put("foursquare_id", foursquare_id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		api.post("/add_venue", params, getApplicationContext(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try {
					JSONObject meta = response.getJSONObject("meta");

					if(meta.getString("success").equals("true")) {

						JSONObject venue = response.getJSONObject("data").getJSONObject("Venue");

						Toast.makeText(AddVenuePreviewActivity.this, getString(R.string.venue_add_preview_complete_msg), Toast.LENGTH_SHORT).show();

						// finish() is called before starting ReviewActivity, so Back from the
						// review does not come back to this preview.
						finish();

						Intent i = new Intent(getApplicationContext(), ReviewActivity.class);
						i.putExtra("id", venue.getInt("id"));
						i.putExtra("new_venue", true);
						i.putExtra("venue_name", venue.getString("name"));
						startActivity(i);

					} else {

						// A failed result with session_valid false means the session expired; any
						// other failure falls through to the errors list.
						if(meta.getString("session_valid").equals("false")) {
							
							final String email = sharedPreferences.getString("email", "");
							final String password = sharedPreferences.getString("password", "");
							
							// Without both a stored email and password there is nothing to log in
							// with, so the user is sent to LoginActivity and the outcome is
							// handled in onActivityResult.
							if(TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
								Toast.makeText(AddVenuePreviewActivity.this, getApplicationContext().getResources()
										.getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();

								Intent i = new Intent(getApplicationContext(), LoginActivity.class);
								startActivityForResult(i, Api.LOGIN_REQUEST);
								
							} else {
								JSONObject params = new JSONObject();
								
								try {
									params.put("email", email);
									params.put("password", password);
									params.put("api_key", api.api_key);
									
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Logs in again with the stored credentials. On success the new
								// user fields and session key are saved and post_venue runs again;
								// on failure LoginActivity opens with session_timeout set.
								api.post("/auth/login", params, getApplicationContext(), new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {

										try {

											if(response.getJSONObject("meta").getString("success").equals("false")) {

												Toast.makeText(AddVenuePreviewActivity.this, getApplicationContext().getResources()
														.getString(R.string.toast_session_timeout_error).toString(), Toast.LENGTH_LONG).show();

												Intent i = new Intent(getApplicationContext(), LoginActivity.class);
												i.putExtra("session_timeout", true);
												startActivityForResult(i, Api.LOGIN_REQUEST);

											} else {

												// Each value is written with its own edit and
												// commit, so the session key is saved before the
												// retried post_venue reads it.
												sharedPreferences.edit().putString("user_id", response.getJSONObject("data").getJSONObject("User").getString("id").toString()).commit();
												sharedPreferences.edit().putString("email", email).commit();
												sharedPreferences.edit().putString("password", password).commit();
												sharedPreferences.edit().putString("fullname", response.getJSONObject("data").getJSONObject("User").getString("fullname").toString()).commit();
												sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username").toString()).commit();
												sharedPreferences.edit().putString("photo", response.getJSONObject("data").getJSONObject("User").getString("photo").toString()).commit();
												sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username").toString()).commit();
												sharedPreferences.edit().putString("session_key", response.getJSONObject("data").getJSONObject("User").getString("session_key").toString()).commit();

												post_venue();
											}

										} catch (Exception e) {
											Log.v("login", e.toString());
										}
									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										Log.v("request", error.toString());
									}
								});
							}
							
						} else {

							JSONArray errors = response.getJSONArray("errors");

							// Shows one centred toast for each message in the server's errors
							// array.
							for(int i = 0; i < errors.length(); i++) {
								Toast toast_error_msg = Toast.makeText(AddVenuePreviewActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT);
								toast_error_msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast_error_msg.show();
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("request", error.toString());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// A login result with no intent, or with success false, closes this screen; a successful
		// login resubmits the venue.
		if(requestCode == Api.LOGIN_REQUEST) {

			if(intent == null) {
				finish();
			} else {
				Boolean success = intent.getExtras().getBoolean("success", false);

				if(!success) {
					finish();
				} else {
					post_venue();
				}
			}
		}

		// Expects an id extra in the returned intent.
		if (requestCode == SUBMIT_REVIEW) {
			Bundle intent_bundle = intent.getExtras();
			Intent i = new Intent(getApplicationContext(), VenueActivity.class);
			i.putExtra("id", intent_bundle.getInt("id"));
			startActivity(i);
		}
	}
}
