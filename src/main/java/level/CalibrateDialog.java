/*
 * Dialog built from dialog_calibrate that wires its two buttons to listeners the activity assigns.
 */
package level;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.prilano.bubblelevel.R;

/** Save stores the current tilt as the tare, Reset clears it; the activity sets both listeners. */
public class CalibrateDialog
	extends DialogFragment
{
	public View.OnClickListener onSaveListener, onResetListener;

	public CalibrateDialog() {
		super(R.layout.dialog_calibrate);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The listeners are read only here, once the view exists, so they must be assigned before
		// the dialog is shown.
		view.findViewById(R.id.calibrate_save).setOnClickListener(onSaveListener);
		view.findViewById(R.id.calibrate_reset).setOnClickListener(onResetListener);
	}
}
