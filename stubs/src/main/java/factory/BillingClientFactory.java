package factory;

import android.content.Context;

import billing.ConsentClient;

/** Stand-in for the consent service's entry point: hands out the app's consent client. */
public class BillingClientFactory
{
	private final Context context;

	private BillingClientFactory(Context context) {
		this.context = context.getApplicationContext();
	}

	public static BillingClientFactory getInstance(Context context) {
		return new BillingClientFactory(context);
	}

	public ConsentClient getClient() {
		return new ConsentClient(context);
	}
}
