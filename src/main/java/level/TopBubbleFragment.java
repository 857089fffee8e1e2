/*
 * Layout-only fragment; the test finds it by TAG, so the activity must add it under that tag.
 */
package level;

import androidx.fragment.app.Fragment;

import com.prilano.bubblelevel.R;

/** The hint above the level: one line on how to lay the phone. */
public class TopBubbleFragment
	extends Fragment
{
	public static final String TAG = "top_bubble";

	public TopBubbleFragment() {
		super(R.layout.fragment_top_bubble);
	}
}
