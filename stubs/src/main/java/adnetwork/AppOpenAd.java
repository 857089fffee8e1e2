package adnetwork;

import android.content.Context;
import android.widget.Toast;

/** Stand-in for the ad network's app-open ad: it loads at once, and shows as a plain placeholder (a toast). */
public class AppOpenAd
{
	public void show(Context context) {
		Toast.makeText(context, "App-open ad", Toast.LENGTH_LONG).show();
	}
}
