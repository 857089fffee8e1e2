/*
 * Puts a loaded banner on screen; PrivacyCallback sets loader before the first show, which needs
 * it.
 */
package ads;

import android.view.View;

import com.prilano.bubblelevel.BubbleActivity;

/** The loaded banner as the activity holds it. */
public class AdController
{
	public AdLoader loader;

	/** Puts the banner into the activity's ad container and shows or hides it. */
	public void show(BubbleActivity activity, boolean visible) {
		View banner = loader.banner;
		// Adding only an unattached view lets repeated shows reuse it, since Android throws when a
		// view that already has a parent is added again.
		if (banner.getParent() == null)
			activity.adHolder.container.addView(banner);
		banner.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
