/*
 * Receives the consent outcome: true when ads may be requested.
 */
package consent;

public interface ConsentListener
{
	void onConsentResult(boolean canRequestAds);
}
