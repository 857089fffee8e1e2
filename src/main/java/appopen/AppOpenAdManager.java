/*
 * Holds at most one app-open ad. load creates one only when none is held; show displays and drops
 * it, then loads a replacement so one is ready for the next show.
 */
package appopen;

import android.app.Activity;
import android.content.Context;

import adnetwork.AppOpenAd;

/** The app-open ad: loaded when the activity starts with consent, shown after the privacy flow. */
public class AppOpenAdManager
{
	public interface Listener {}

	private final Context context;
	private AppOpenAd ad;
	private Listener listener;

	public AppOpenAdManager(Context context) {
		this.context = context;
	}

	public void load() {
		if (ad == null)
			ad = new AppOpenAd();
	}

	/** Shows the loaded ad over the activity, or the app when none is given, then loads the next. */
	public void show(Activity activity) {
		if (ad == null)
			return;
		// Without an activity, the application context given to the constructor is used.
		ad.show(activity != null ? activity : context);
		ad = null;
		load();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
