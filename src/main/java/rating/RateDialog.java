/*
 * Rating dialog: the title is filled from the app_name argument. Both buttons send the current
 * star count, a flag for Not now and the action argument to the activity, then close the dialog.
 */
package rating;

import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.prilano.bubblelevel.R;

/** Asks for a rating; the answer goes to the hosting activity with the "action" argument. */
public class RateDialog
	extends DialogFragment
{
	public interface RateDialogListener {
		void onRateDialogResult(float mark, boolean no, int action);
	}

	public RateDialog() {
		super(R.layout.dialog_rate);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		((TextView) view.findViewById(R.id.rate_title)).setText(getString(R.string.rate_title, requireArguments().getString("app_name")));
		RatingBar ratingBar = view.findViewById(R.id.rate_bar);
		// Both buttons read the bar, so Not now also passes whatever stars are set.
		view.findViewById(R.id.rate_button).setOnClickListener(v -> answer(ratingBar.getRating(), false));
		view.findViewById(R.id.rate_not_now).setOnClickListener(v -> answer(ratingBar.getRating(), true));
	}

	private void answer(float mark, boolean no) {
		((RateDialogListener) requireActivity()).onRateDialogResult(mark, no, requireArguments().getInt("action"));
		dismiss();
	}
}
