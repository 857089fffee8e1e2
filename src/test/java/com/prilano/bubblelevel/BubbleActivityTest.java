/*
 * Robolectric tests that drive BubbleActivity through its lifecycle and check the level,
 * calibration, rating prompt, analytics and consent-gated ads by their effects on views,
 * preferences, the log and dialogs. Helpers send readings, click the latest consent dialog, find
 * the banner and collect logged events. Preferences written by one activity stay for the next one
 * built in the same test, and the second-start checks rely on that.
 */
package com.prilano.bubblelevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import consent.ConsentManager;
import level.Analytics;
import level.TopBubbleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BubbleActivityTest
{
	private SensorManager sensorManager;

	@Before
	public void setUp() {
		// The sensor must be added before any activity is built, so the activity finds an
		// accelerometer to register on.
		sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// both live as long as the process, and so across tests
		Analytics.instance.initialized = false;
		ConsentManager.instance.updateRequested = false;
	}

	private static void idle() {
		// Runs the main looper's pending tasks, such as posted fragment transactions and dialog
		// callbacks, so later asserts see their result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tilt(BubbleActivity activity, float x, float y) {
		// Delivers one reading (x, y, 9.5 m/s²) from the activity's own sensor; it reaches
		// bubbleView only while that is registered as a listener.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(activity.bubbleView.accelerometer).setValues(new float[] { x, y, 9.5f }).setTimestamp(1).build());
	}

	private static void answerConsent(int button) {
		// The latest alert dialog is the consent form; the assert fails the test if no form was
		// raised.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		idle();
	}

	private static View banner(BubbleActivity activity) {
		ViewGroup container = activity.findViewById(R.id.ad_container);
		// Null when nothing was added to the container, which is how a denied answer shows.
		return container.getChildCount() == 0 ? null : container.getChildAt(0);
	}

	private static String events() {
		StringBuilder events = new StringBuilder();
		// Each FirebaseAnalytics event is logged as one line, "name Bundle[...]"; joining them
		// with newlines lets tests search or compare the whole sequence.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
			events.append(item.msg).append('\n');
		return events.toString();
	}

	@Test
	public void startShowsTheLevelAndHoldsSensorAndWakeLockOnlyWhileResumed() {
		// setup runs create, start and resume, so the sensor listener and the wake lock are taken
		// by then.
		ActivityController<BubbleActivity> controller = Robolectric.buildActivity(BubbleActivity.class).setup();
		BubbleActivity activity = controller.get();
		assertSame(activity.findViewById(R.id.bubble_container), activity.bubbleView.getParent());
		View hint = activity.getSupportFragmentManager().findFragmentByTag(TopBubbleFragment.TAG).requireView();
		assertSame(activity.findViewById(R.id.top_bubble_container), hint.getParent());
		assertTrue(shadowOf(sensorManager).hasListener(activity.bubbleView));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Pausing must release both the sensor listener and the wake lock.
		controller.pause();
		assertFalse(shadowOf(sensorManager).hasListener(activity.bubbleView));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void readingMapsToTheTiltForEachRotation() {
		BubbleActivity activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
		int[] rotations = { Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270 };
		// Expected tilt per rotation for the reading (1.2, -0.8): each quarter turn maps (x, y) to
		// (-y, x), so ROTATION_90 gives (0.8, 1.2).
		float[][] tilts = { { 1.2f, -0.8f }, { 0.8f, 1.2f }, { -1.2f, 0.8f }, { -0.8f, -1.2f } };
		for (int i = 0; i < 4; i++) {
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotations[i]);
			tilt(activity, 1.2f, -0.8f);
			// A delta of 0 demands the exact float values.
			assertEquals(tilts[i][0], activity.bubbleView.tiltX, 0f);
			assertEquals(tilts[i][1], activity.bubbleView.tiltY, 0f);
		}
	}

	@Test
	public void calibrationSavedInTheDialogSurvivesARestartAndResetClearsIt() {
		ActivityController<BubbleActivity> controller = Robolectric.buildActivity(BubbleActivity.class).setup();
		tilt(controller.get(), 1.2f, -0.8f);
		// The calibrate button opens the dialog; idle lets its view be created before its button
		// is clicked.
		controller.get().findViewById(R.id.show_calibrate).performClick();
		idle();
		controller.get().calibrateDialog.requireView().findViewById(R.id.calibrate_save).performClick();
		idle();
		assertFalse(controller.get().calibrateDialog.isAdded());

		// recreate builds a new activity, so the tare seen here must come from storage rather than
		// memory.
		BubbleActivity activity = controller.recreate().get();
		assertEquals(1.2f, activity.bubbleView.tareX, 0f);
		assertEquals(-0.8f, activity.bubbleView.tareY, 0f);

		activity.findViewById(R.id.show_calibrate).performClick();
		idle();
		activity.calibrateDialog.requireView().findViewById(R.id.calibrate_reset).performClick();
		idle();
		// Reset must clear storage as well, or the recreated activity would not read 0.
		activity = controller.recreate().get();
		assertEquals(0f, activity.bubbleView.tareX, 0f);
		assertEquals(0f, activity.bubbleView.tareY, 0f);
	}

	@Test
	public void menuItemsStoreAndClearTheTare() {
		BubbleActivity activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
		Menu menu = new RoboMenu(activity);
		// The menu must be filled first; items 1 and 2 exist only after onCreateOptionsMenu.
		activity.onCreateOptionsMenu(menu);
		tilt(activity, 1.2f, -0.8f);
		assertTrue(activity.onOptionsItemSelected(menu.findItem(1)));
		assertEquals(1.2f, activity.bubbleView.tareX, 0f);
		// Storing also writes through to preferences, checked here by the Y value.
		assertEquals(-0.8f, activity.getSharedPreferences("BubblePrefsCalibration", 0).getFloat("YTare", 0), 0f);
		assertTrue(activity.onOptionsItemSelected(menu.findItem(2)));
		assertEquals(0f, activity.bubbleView.tareX, 0f);
		// Id 3 is handled without being in the menu; id 4 is not handled and returns false.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(3)));
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(4)));
	}

	private static void answerRating(BubbleActivity activity, float stars, int button) {
		// rateee_dialog is the tag the activity shows the rating dialog under.
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rateee_dialog");
		((RatingBar) dialog.requireView().findViewById(R.id.rate_bar)).setRating(stars);
		dialog.requireView().findViewById(button).performClick();
		idle();
	}

	@Test
	public void firstBackAsksForARatingAndRatingEndsThePrompt() {
		BubbleActivity activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
		activity.onBackPressed();
		// idle lets the dialog fragment commit before answerRating looks it up.
		idle();
		assertFalse(activity.isFinishing());
		answerRating(activity, 5, R.id.rate_button);
		assertTrue(activity.isFinishing());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("rateee_dialog"));
		// The rating reaches the logged Bundle as stars=5.0 and action=rated.
		assertTrue(events().contains("stars=5.0"));
		assertTrue(events().contains("action=rated"));

		// A new activity in the same test shares the preferences, so once the app is rated, back
		// finishes at once.
		activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notNowPostponesThePromptForTwoDaysAndAtMostFiveTimes() {
		BubbleActivity activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
		activity.onBackPressed();
		idle();
		answerRating(activity, 0, R.id.rate_not_now);
		assertTrue(activity.isFinishing());
		assertTrue(events().contains("action=not_now"));
		// Each Not now counts up has_postponed_rated in the activity's preferences.
		assertEquals(1, activity.preferences.getInt("has_postponed_rated", 0));

		// Straight after a Not now, back finishes without asking again.
		activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// Times are stored in seconds: now/1000 − 3 × 86400 puts the last show 259200 s back, past
		// the wait.
		long threeDaysAgo = System.currentTimeMillis() / 1000 - 3 * 86400;
		activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
		activity.preferences.edit().putLong("last_rate_show_time", threeDaysAgo).apply();
		activity.onBackPressed();
		idle();
		assertFalse(activity.isFinishing());

		activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
		// Five stored postponements end the prompt, so back finishes at once.
		activity.preferences.edit().putInt("has_postponed_rated", 5).apply();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void everyStartLogsOpenAndTheThirdDayIsLoggedOnce() {
		Context app = RuntimeEnvironment.getApplication();
		// first_open_time is an int of seconds; now/1000 − 345600 puts the first open four days
		// back, past the third day.
		app.getSharedPreferences(app.getPackageName() + ".analytics", 0).edit()
				.putInt("first_open_time", (int) (System.currentTimeMillis() / 1000) - 4 * 86400).apply();
		Robolectric.buildActivity(BubbleActivity.class).setup();
		// Clearing initialized sends the second start through initialization again, showing that
		// app_open_d3 is still logged only once.
		Analytics.instance.initialized = false;
		Robolectric.buildActivity(BubbleActivity.class).setup();
		// The day-three event comes before the first open, and events without parameters print as
		// Bundle[{}].
		assertEquals("app_open_d3 Bundle[{}]\nopen Bundle[{}]\nopen Bundle[{}]\n", events());
	}

	@Test
	public void allowAtStartShowsTheBannerAndTheNextStartReusesTheAnswer() {
		BubbleActivity activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
		// The privacy button stays hidden until a consent answer is known.
		assertEquals(View.GONE, activity.findViewById(R.id.privacy_policy).getVisibility());
		answerConsent(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, banner(activity).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.privacy_policy).getVisibility());

		// Kept to prove the second start raises no new dialog: the stored answer is reported
		// without asking.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, banner(activity).getVisibility());
	}

	@Test
	public void denyAtStartLoadsNoBanner() {
		BubbleActivity activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
		answerConsent(DialogInterface.BUTTON_NEGATIVE);
		// After a denial at start, no banner is created or added at all.
		assertNull(banner(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.privacy_policy).getVisibility());
	}

	@Test
	public void privacyOptionsChangeTheAnswerAndShowTheAppOpenAd() {
		// The first activity stores Allow, so the second one starts with the banner already shown.
		Robolectric.buildActivity(BubbleActivity.class).setup();
		answerConsent(DialogInterface.BUTTON_POSITIVE);
		BubbleActivity activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();

		// The privacy button raises the form again even though an answer is stored.
		activity.findViewById(R.id.privacy_policy).performClick();
		answerConsent(DialogInterface.BUTTON_NEGATIVE);
		// After Deny, the banner view stays in the container but is gone, and the app-open ad
		// appears as a toast.
		assertEquals(View.GONE, banner(activity).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.privacy_policy).getVisibility());
		assertEquals("App-open ad", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.privacy_policy).performClick();
		answerConsent(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, banner(activity).getVisibility());
	}

	@Test
	public void failedConsentRequestReportsTheStoredAnswer() {
		Robolectric.buildActivity(BubbleActivity.class).setup();
		answerConsent(DialogInterface.BUTTON_POSITIVE);
		BubbleActivity activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		// Finishing makes the consent request fail, as ConsentClient.request checks isFinishing.
		activity.finish();
		activity.findViewById(R.id.privacy_policy).performClick();
		// On failure no form is raised, the flag is cleared and the stored Allow keeps the banner
		// visible.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(ConsentManager.instance.updateRequested);
		assertEquals(View.VISIBLE, banner(activity).getVisibility());
	}
}
