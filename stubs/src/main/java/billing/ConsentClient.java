package billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Stand-in for the consent service's client: the answer is the user's, given in a plain Allow/Deny
 * dialog and stored in the app's preferences. Ads may be requested when it is Allow; privacy options
 * are required once an answer is stored.
 */
public class ConsentClient
{
	public interface OnSuccess { void onSuccess(); }
	public interface OnFailure { void onFailure(String error); }
	public interface OnFormDismissed { void onFormDismissed(); }

	private final SharedPreferences prefs;

	public ConsentClient(Context context) {
		prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
	}

	/** Fails while the activity is finishing (nothing to ask on), else succeeds. */
	public void request(Activity activity, BillingClient params, OnSuccess success, OnFailure failure) {
		if (activity.isFinishing())
			failure.onFailure("activity is finishing");
		else
			success.onSuccess();
	}

	public void showForm(Activity activity, OnFormDismissed listener) {
		DialogInterface.OnClickListener answer = (dialog, which) -> {
			prefs.edit().putBoolean("allow", which == DialogInterface.BUTTON_POSITIVE).apply();
			listener.onFormDismissed();
		};
		new AlertDialog.Builder(activity).setMessage("May this app show ads?").setCancelable(false)
				.setPositiveButton("Allow", answer).setNegativeButton("Deny", answer).show();
	}

	public boolean canRequestAds() {
		return prefs.getBoolean("allow", false);
	}

	public boolean isPrivacyOptionsRequired() {
		return prefs.contains("allow");
	}
}
