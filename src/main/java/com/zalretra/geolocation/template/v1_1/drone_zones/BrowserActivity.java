/*
 * Opens the Foursquare page of the venue whose id arrives as the foursquare_id extra, inside a
 * WebView that fills the screen. The link carries the client id from FoursquareApi as its ref
 * parameter. JavaScript and automatic image loading are turned on before the page loads.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends Activity {

	private FoursquareApi foursquare_api;

	/** Called when the activity is created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		foursquare_api = new FoursquareApi(getApplicationContext());
		
		WebView browser = new WebView(this);
		browser.setWebViewClient(new  MyWebViewClient());

		String foursquare_id = getIntent().getStringExtra("foursquare_id");

		Uri uri = Uri.parse("http://foursquare.com/v/" + foursquare_id + "?ref=" + foursquare_api.client_id);

		browser.getSettings().setLoadsImagesAutomatically(true);
		browser.getSettings().setJavaScriptEnabled(true); 
		browser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		browser.loadUrl(uri.toString());
		
		setContentView(browser);
	}
}
