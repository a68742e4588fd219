/*
 * Lets the user ask for a password reset by email. On creation the email field is prefilled with
 * the name of the first account of type com.google, if there is one. The submit button posts the
 * field's text to the reset endpoint. A reply whose meta.success is anything but "false" closes
 * the keyboard, shows a confirmation and finishes the activity. A failed reply toasts each server
 * error, and a network failure toasts a general error.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgottenPasswordActivity extends Activity {

	private Boolean failed = false;
	
	private Api api;
	private Button submit;
	private EditText email;
	
	private AccountManager am;
	private Account[] accounts;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgottenpassword);
		
		api = new Api(getApplicationContext());
		
		submit = (Button) findViewById(R.id.forgotten_password_submit);
		email = (EditText) findViewById(R.id.forgotten_password_email_textview);
		
		am = AccountManager.get(this); 
		accounts = am.getAccountsByType("com.google");
		if(accounts.length > 0) {
			email.setText(accounts[0].name.toString());
		}
		
		submit.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	send_forgotten_password(email.getText().toString());
		    }
		});
	
	}
	
	public void send_forgotten_password(String email) {

        JSONObject params = new JSONObject();
        
        // A JSONException here is only printed, so the request still goes out with whatever keys
        // were added before it.
        try {
			params.put("email", email);
			params.put("app_name", getString(R.string.app_name));
			params.put("api_key", api.api_key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	    api.post("/auth/reset", params, getApplicationContext(), new Response.Listener<JSONObject>() {
		    	
	    	@Override
	        public void onResponse(JSONObject response) {
	            try {
	            	
	            	// The flag is read with getString, so a JSON boolean and a string are both
	            	// compared as text. A missing meta object throws and lands in the catch below,
	            	// which only logs.
	            	if(!(response.getJSONObject("meta").getString("success").equals("false"))) {
	            		EditText email_field = (EditText) findViewById(R.id.forgotten_password_email_textview);
	        			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        			imm.hideSoftInputFromWindow(email_field.getWindowToken(), 0);
	        			Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.forgotten_password_submit_msg), Toast.LENGTH_LONG).show();
	        			finish();
	            	} else {
		            	// One short toast per error entry, queued in array order.
		            	JSONArray errors = response.getJSONArray("errors");
		            	for(int i=0; i < errors.length(); i++) {
		            		Toast.makeText(getApplicationContext(), errors.get(i).toString(), Toast.LENGTH_SHORT).show();
		            	}
	            	}
	            	
	            } catch (Exception e) {
	            	Log.v("review", e.toString());
	            }
    	    }
        },
        new Response.ErrorListener() {
            // Called for failures Volley reports instead of a parsed reply; the user sees only the
            // general error text.
            @Override
            public void onErrorResponse(VolleyError error) {
            	Log.v("request", error.toString());
            	Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_general_error), Toast.LENGTH_LONG).show();
            }
        });
	    
	}
	
}
