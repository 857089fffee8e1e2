/*
 * Carries the activity and its consent answer into AdLoader.load. When a banner is loaded, it
 * wraps the loader in a new AdController, stores that on the activity's holder and shows it.
 */
package level;

import ads.AdController;
import ads.AdLoader;

import com.prilano.bubblelevel.BubbleActivity;

/** Hands the banner that AdLoader loads to the activity, with the consent answer it was started with. */
public class PrivacyCallback
{
	private final BubbleActivity activity;
	public final boolean canRequestAds;

	public PrivacyCallback(BubbleActivity activity, boolean canRequestAds) {
		this.activity = activity;
		this.canRequestAds = canRequestAds;
	}

	public void onAdLoaded(AdLoader loader) {
		AdController controller = new AdController();
		controller.loader = loader;
		activity.adHolder.controller = controller;
		controller.show(activity, true);
	}
}
