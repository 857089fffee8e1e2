/*
 * Process-wide event sender that drops every event until initialized is true; firebaseAnalytics
 * must be set by then. keysAndValues alternate key and value.
 */
package level;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** The app's events; BubbleActivity initializes it on the first start of the process. */
public class Analytics
{
	public static final Analytics instance = new Analytics();
	public boolean initialized;
	public FirebaseAnalytics firebaseAnalytics;
	public SharedPreferences prefs;

	/** Sends one event whose parameters are the key/value pairs; nothing while not initialized. */
	public void logEvent(String name, String... keysAndValues) {
		if (!initialized)
			return;
		Bundle params = new Bundle();
		// Example: ("a", "1", "b") puts only a=1; a trailing key with no value is dropped because
		// i + 1 must stay in range.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			params.putString(keysAndValues[i], keysAndValues[i + 1]);
		firebaseAnalytics.logEvent(name, params);
	}
}
