/*
 * Keeps the banner in a static slot, loads it when consent allows and passes it to the activity
 * through the PrivacyCallback, which wraps it in an AdController. load checks the answer the
 * callback was made with, while loadAd checks ConsentManager's current answer, so a later loadAd
 * can hide a banner already shown. ConsentManager.init must have run first, because canRequestAds
 * reads its client.
 */
package ads;

import android.content.Context;
import android.view.View;

import adnetwork.BannerView;
import consent.ConsentManager;
import level.PrivacyCallback;

/** The banner of the running activity. */
public class AdLoader
{
	public static AdLoader instance;
	public BannerView banner;
	private final PrivacyCallback callback;

	private AdLoader(PrivacyCallback callback) {
		this.callback = callback;
	}

	/** Starts the banner for the activity of the callback: loaded only when its consent answer allows ads. */
	public static void load(Context context, PrivacyCallback callback) {
		instance = new AdLoader(callback);
		if (callback.canRequestAds)
			instance.loadAd(context);
	}

	/** Loads the banner and hands it to the activity while ads may be requested, else hides it. */
	public void loadAd(Context context) {
		if (!ConsentManager.instance.canRequestAds()) {
			if (banner != null)
				banner.setVisibility(View.GONE);
			return;
		}
		// Created once and reused, so a repeated loadAd reloads the same view instead of adding
		// another.
		if (banner == null)
			banner = new BannerView(context);
		banner.loadAd();
		callback.onAdLoaded(this);
	}

	public void pause() {
		banner.pause();
	}

	public void resume() {
		banner.resume();
	}

	public void destroy() {
		banner.destroy();
	}
}
