/*
 * container must be set before any banner shows; PrivacyCallback fills controller.
 */
package appopen;

import android.view.ViewGroup;

import ads.AdController;

/** Where the activity shows its banner, and the banner's controller once it is loaded. */
public class AdHolder
{
	public ViewGroup container;
	public AdController controller;
}
