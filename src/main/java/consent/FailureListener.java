/*
 * Handles a failed consent request: it logs the error as a warning under the tag ConsentManager,
 * clears the update flag and reports the answer the client already holds.
 */
package consent;

import android.app.Activity;
import android.util.Log;

import billing.ConsentClient;

/** The consent request failed: the stored answer stands and is reported. */
public class FailureListener
	implements ConsentClient.OnFailure
{
	private final ConsentManager consentManager;
	private final ConsentListener listener;

	public FailureListener(ConsentManager consentManager, Activity activity, ConsentListener listener) {
		this.consentManager = consentManager;
		this.listener = listener;
	}

	@Override
	public void onFailure(String error) {
		Log.w("ConsentManager", error);
		consentManager.updateRequested = false;
		listener.onConsentResult(consentManager.canRequestAds());
	}
}
