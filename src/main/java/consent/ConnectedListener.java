/*
 * Runs after a successful consent request: it shows the client's form over the activity and, once
 * the form is dismissed, clears the update flag and reports whether ads may now be requested.
 */
package consent;

import android.app.Activity;
import android.content.Context;

import billing.ConsentClient;

/** The consent request went through: the form is shown (again) so the answer can change. */
public class ConnectedListener
	implements ConsentClient.OnSuccess
{
	private final ConsentManager consentManager;
	private final Activity activity;
	private final ConsentListener listener;

	public ConnectedListener(ConsentManager consentManager, Context context, Activity activity, ConsentListener listener) {
		this.consentManager = consentManager;
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public void onSuccess() {
		consentManager.client.showForm(activity, () -> {
			// Cleared before reporting, so the listener already sees no pending update.
			consentManager.updateRequested = false;
			listener.onConsentResult(consentManager.canRequestAds());
		});
	}
}
