/*
 * Process-wide consent state. init fetches a client, then either reports the stored answer or
 * starts a request: on success the form is shown, on failure the answer stands, and both paths end
 * in the listener. canRequestAds and isPrivacyOptionsRequired read the client, so init must run
 * before either.
 */
package consent;

import android.app.Activity;
import android.content.Context;

import billing.BillingClient;
import billing.ConsentClient;
import factory.BillingClientFactory;

/** The user's consent to ads, asked once through the consent client and stored by it. */
public class ConsentManager
{
	public static final ConsentManager instance = new ConsentManager();
	public boolean updateRequested;
	public ConsentClient client;

	/** Asks for consent when no answer is stored yet, else reports the stored answer at once. */
	public void init(Context context, Activity activity, ConsentListener listener) {
		client = BillingClientFactory.getInstance(context).getClient();
		if (isPrivacyOptionsRequired())
			listener.onConsentResult(canRequestAds());
		else
			client.request(activity, new BillingClient(new BillingClient.Builder()),
					new ConnectedListener(this, context, activity, listener), new FailureListener(this, activity, listener));
	}

	public boolean canRequestAds() {
		return client.canRequestAds();
	}

	public boolean isPrivacyOptionsRequired() {
		return client.isPrivacyOptionsRequired();
	}
}
