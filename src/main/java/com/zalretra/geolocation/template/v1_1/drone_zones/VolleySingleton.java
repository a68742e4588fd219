package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue that the whole app shares.
 */
public class VolleySingleton {
	private static VolleySingleton instance = null;
	private RequestQueue request_queue;

	private VolleySingleton(Context context) {
		// The application context keeps the queue from holding on to an Activity.
		request_queue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized VolleySingleton getInstance(Context context) {
		if(instance == null) {
			instance = new VolleySingleton(context);
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return request_queue;
	}
}
