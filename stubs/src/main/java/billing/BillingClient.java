package billing;

/** Stand-in for the consent service's request parameters, built from a Builder; this stand-in takes none. */
public class BillingClient
{
	public static class Builder {}

	public BillingClient(Builder builder) {}
}
