package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps followed links inside the WebView instead of handing them to a browser app.
 */
public class MyWebViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
