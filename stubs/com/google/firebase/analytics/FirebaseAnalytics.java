/*
 * Stand-in for Firebase Analytics, because neither its backend nor Google Play services can be had
 * here. Written from the app's calls: each event is written to the log (tag "FirebaseAnalytics")
 * with its parameters.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

	public static class Event {
		public static final String VIEW_ITEM = "view_item";
	}

	public static class Param {
		public static final String ITEM_CATEGORY = "item_category";
		public static final String ITEM_NAME = "item_name";
	}

	private static FirebaseAnalytics instance;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		StringBuilder line = new StringBuilder(name);
		for (String key : params.keySet()) {
			line.append(' ').append(key).append('=').append(params.get(key));
		}
		Log.i("FirebaseAnalytics", line.toString());
	}
}
