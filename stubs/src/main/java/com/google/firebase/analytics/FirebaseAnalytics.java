package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** Stand-in for Firebase Analytics (no reachable registry serves it): writes each event and its parameters to the log. */
public class FirebaseAnalytics
{
	public static FirebaseAnalytics getInstance(Context context) {
		// A new object on each call here, unlike Firebase, which returns one shared instance.
		return new FirebaseAnalytics();
	}

	public void logEvent(String name, Bundle params) {
		Log.i("FirebaseAnalytics", name + " " + params);
	}
}
