/*
 * Collects a new account's display name, full name, email and password, checks them on the device,
 * and posts them to the backend's register endpoint. onCreate binds the widgets, fills in the
 * email from the first Google account on the device, and wires up the terms, privacy and submit
 * clicks; the submit listener validates the input and then calls register_details.
 * register_details builds the JSON body and hands it to Api.post. The response listener either
 * toasts the server's errors or stores the returned user fields in the app's shared preferences
 * and moves on to MapActivity.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

    SharedPreferences sharedPreferences;
    private TextView display_name;
    private TextView fullname;
    private TextView email_address;
    private TextView password;
    private TextView reenter_password;
    private ProgressDialog loading;
    private Button submit;
    private Integer venue_id;
    private Bundle intent_bundle;
    private Api api;



    private AccountManager am;
    private Account[] accounts;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        try {
            Bundle intent_bundle = this.getIntent().getExtras();
            // venue_id is read only when the launching intent carries an "id" extra; otherwise it
            // stays null.
            if (this.getIntent().hasExtra("id")) {
                venue_id = intent_bundle.getInt("id");
            }
            api = new Api(this.getApplicationContext());

            // Look up widgets from layout
            display_name = (TextView) findViewById(R.id.register_displayname_textview);
            fullname = (TextView) findViewById(R.id.register_fullname_textview);
            email_address = (TextView) findViewById(R.id.register_email_textview);
            password = (TextView) findViewById(R.id.register_password_textview);
            password.setTypeface(Typeface.DEFAULT);
            password.setTransformationMethod(new PasswordTransformationMethod());
            reenter_password = (TextView) findViewById(R.id.register_password_reenter_textview);
            reenter_password.setTypeface(Typeface.DEFAULT);
            reenter_password.setTransformationMethod(new PasswordTransformationMethod());
            TextView terms = (TextView) findViewById(R.id.register_terms_of_use_textview);
            TextView privacy = (TextView) findViewById(R.id.register_privacy_policy_textview);
            submit = (Button) findViewById(R.id.register_submit);
            am = AccountManager.get(this);
            // Only accounts of type com.google are considered. When there is at least one, the
            // name of the first is put in the email field as a suggestion; with none, the field
            // keeps whatever the layout gave it.
            accounts = am.getAccountsByType("com.google");
            String email_token = "";
            if(accounts.length>0){
                email_token = accounts[0].name.toString();
                email_address.setText(email_token);
            }
            terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link target comes from a string resource and is opened by whichever app
                    // handles ACTION_VIEW for that URI.
                    String url = getApplicationContext().getString(R.string.terms);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
            privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = getApplicationContext().getString(R.string.privacy_policy);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        }catch (Exception e){
            // A failure anywhere in setup is only logged, so the rest of onCreate still runs and
            // the activity stays open.
            Log.v("Register-Error", e.toString());
        }
        // Add listener for when the button is clicked
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Checks run in a fixed order, and only the first failing one shows its toast:
                    // a display name of at least 3 characters, a valid email, a password of at
                    // least 5 characters, then a match with the re-entered password. For example,
                    // the name "ab" stops at the first check even if every other field is also
                    // wrong.
                    if (display_name.getText().length() > 2) {
                        if (isValidEmail(email_address.getText().toString())) {
                        if (password.getText().length() > 4) {
                            if (password.getText().toString().equals(reenter_password.getText().toString())) {
                                // Input is valid, send user details to backend
                                register_details(email_address.getText().toString(), display_name.getText().toString(), fullname.getText().toString(), password.getText().toString());
                            } else {
                                Toast toast_error_msg = Toast.makeText(RegisterActivity.this, R.string.register_password_same_validator_text, Toast.LENGTH_LONG);
                                toast_error_msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                toast_error_msg.show();
                            }
                        } else {
                            Toast toast_error_msg = Toast.makeText(RegisterActivity.this, R.string.register_password_length_validator_text, Toast.LENGTH_LONG);
                            toast_error_msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast_error_msg.show();
                        }
                    } else {
                            Toast toast_error_msg = Toast.makeText(RegisterActivity.this, R.string.register_valid_email_validator_text, Toast.LENGTH_LONG);
                            toast_error_msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast_error_msg.show();
                        }
                } else{
                        Toast toast_error_msg = Toast.makeText(RegisterActivity.this, R.string.register_display_name_length_validator_text, Toast.LENGTH_LONG);
                        toast_error_msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast_error_msg.show();
                    }
                }catch (Exception e){
                    // Any exception thrown while reading the fields or starting the request is
                    // logged, and the click then does nothing further.
                    Log.v("Register", e.toString());
                }

            }
        });

    }


    //This post request will register the user
    public void register_details(String email, String display_name, String fullname, String password) {
        // The body holds username (taken from the display name), fullname, email, the result of
        // Api.sha1 on the password with api.client_secret appended, and api.api_key; the typed
        // password text itself is not put in the body.
        JSONObject params = new JSONObject();
        try {
            params.put("username", display_name);
            params.put("fullname", fullname);
            params.put("email", email);
            params.put("password", Api.sha1(password + api.client_secret));
            params.put("api_key", api.api_key);
        } catch (JSONException e) {
            // A JSONException here is only printed, and the request is still sent with whatever
            // keys were added before it.
            e.printStackTrace();
        }

        // The request runs asynchronously through Api.post; the success and error listeners below
        // run later, once the result arrives.
        api.post("/auth/register", params, getApplicationContext(),new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Check whether the call succeeded
                    if (response.getJSONObject("meta").getString("success").equals("false")) {
                        JSONArray errors = response.getJSONArray("errors");
                        for (int i = 0; i < errors.length(); i++) {
                            Toast toast_error_msg = Toast.makeText(RegisterActivity.this, errors.get(i).toString(), Toast.LENGTH_SHORT);
                            toast_error_msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast_error_msg.show();
                        }
                    } else {
                        // The success message is the register_success_text resource formatted with
                        // the username found under data.User in the response.
                        Toast.makeText(RegisterActivity.this, getResources().getString(
                                R.string.register_success_text,
                                response.getJSONObject("data").getJSONObject("User").getString("username")
                        ), Toast.LENGTH_LONG).show();
                        // Update Shared Preferences
                        sharedPreferences = getApplicationContext().getSharedPreferences(
                                getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE);
                            // Each data.User field is written and committed separately into the
                            // preferences file named by shared_preferences_identifier. If a key is
                            // missing, getString throws, so the remaining writes and the
                            // navigation are skipped and the exception is only logged below.
                            sharedPreferences.edit().putString("user_id", response.getJSONObject("data").getJSONObject("User").getString("id").toString()).commit();
                            sharedPreferences.edit().putString("fullname", response.getJSONObject("data").getJSONObject("User").getString("fullname").toString()).commit();
                            sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username").toString()).commit();
                            sharedPreferences.edit().putString("photo", response.getJSONObject("data").getJSONObject("User").getString("photo").toString()).commit();
                            sharedPreferences.edit().putString("username", response.getJSONObject("data").getJSONObject("User").getString("username").toString()).commit();
                            sharedPreferences.edit().putString("session_key", response.getJSONObject("data").getJSONObject("User").getString("session_key").toString()).commit();
                        // This activity is finished before MapActivity is started, so pressing
                        // back from the map does not return to the registration form.
                        finish();
                        Intent i = new Intent(getApplicationContext(), MapActivity.class);
                        startActivity(i);
                    }
                } catch (Exception e) {
                    Log.v("review", e.toString());
                }



            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs for failures that Volley reports as errors, as opposed to a response whose
                // meta.success is "false", which the listener above handles.
                Log.v("request", error.toString());
                Toast.makeText(RegisterActivity.this, R.string.toast_general_error, Toast.LENGTH_LONG).show();
            }
        });

    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
