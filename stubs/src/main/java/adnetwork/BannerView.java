package adnetwork;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/** Stand-in for the ad network's banner: once loaded, a plain labelled placeholder. */
public class BannerView
	extends TextView
{
	public boolean paused;

	public BannerView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setPadding(0, 24, 0, 24);
		setBackgroundColor(0xFF1565C0);
		setTextColor(0xFFFFFFFF);
	}

	public void loadAd() {
		setText("Banner ad");
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void destroy() {
		setText(null);
	}
}
