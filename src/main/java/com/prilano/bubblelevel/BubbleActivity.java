/*
 * Runs a bubble level screen. BubbleLevelView maps accelerometer readings to the current screen
 * rotation, subtracts stored tare offsets, eases the result toward the new value each frame, and
 * draws a round level, two bar levels and the angle text. The activity owns the lifecycle: it
 * registers the view as a sensor listener and holds a wake lock from onResume to onPause, and it
 * saves tare values from the menu or the calibrate dialog. It also sets up analytics,
 * consent-driven ad loading and a privacy options button. A rate prompt is opened from the back
 * button, and its answer returns through onRateDialogResult. The inner view reads and writes the
 * activity's public fields, such as the scale factors, the flags and the edge arrays.
 */
package com.prilano.bubblelevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextPaint;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import appopen.AdHolder;
import appopen.AppOpenAdManager;

import factory.BillingClientFactory;

import rating.RateDialog;

import ads.AdController;
import ads.AdLoader;

import consent.ConnectedListener;
import consent.ConsentListener;
import consent.ConsentManager;
import consent.FailureListener;

import level.Analytics;
import level.CalibrateDialog;
import level.PrivacyCallback;
import level.TopBubbleFragment;

import billing.BillingClient;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.NumberFormat;
import java.util.Locale;

public class BubbleActivity
	extends FragmentActivity implements RateDialog.RateDialogListener
{
	public static final int LEVEL_MIN = 0;
	/**
	 * The scale and range values are pixels per tilt unit, sized for a 330px background, and the
	 * view constructor multiplies them once by the real bitmap scale. A second view built on the
	 * same activity would scale them again. degreesPerUnit turns a smoothed tilt reading into
	 * displayed degrees, so a reading of 1.0 shows as 6.164.
	 */
	public float bubbleScaleX = 17, bubbleScaleY = 17, bubbleRangeX = 20, bubbleRangeY = 20, degreesPerUnit = 6.164f;
	public SensorManager sensorManager;
	public BubbleLevelView bubbleView;
	public Display display = null;
	public PowerManager powerManager;
	public WindowManager windowManager;
	public PowerManager.WakeLock wakeLock = null;
	/**
	 * The view constructor resets all three flags. While calibrating is true, onDraw forces the
	 * horizontal angle to zero. flatAlertShown is set and cleared by the level detection in
	 * onDraw.
	 */
	public boolean levelReady, calibrating, flatAlertShown;
	/**
	 * In the steep-tilt branch of onDraw, both arrays are cleared and exactly one slot in each is
	 * set. Slot 0 draws the margin bubble on the right edge of its bar, slot 1 on the top edge,
	 * slot 2 on the left edge and slot 3 on the bottom edge.
	 */
	public boolean [] yEdges = { false, false, false, false }, xEdges = { false, false, false, false };
	public AdHolder adHolder = new AdHolder();
	public CalibrateDialog calibrateDialog;
	public SharedPreferences preferences;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		preferences = getPreferences(MODE_PRIVATE);

		Analytics analytics = Analytics.instance;
		Context applicationContext = getApplicationContext();
		// Analytics.instance is shared across the process, so this setup runs once. If it throws,
		// the flag goes back to false and the next onCreate tries again.
		if (!analytics.initialized) {
			try {
				analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext);
				analytics.initialized = true;
				analytics.prefs = applicationContext.getSharedPreferences(applicationContext.getPackageName() + ".analytics", MODE_PRIVATE);
				// Current time in whole seconds, truncated to int so it fits the stored value.
				int now = (int) (System.currentTimeMillis() / 1000L);
				// -1 marks that the third-day open has already been reported
				if (analytics.prefs.getInt("first_open_time", 0) != -1) {
					// A stored value of 0 means no first open has been recorded yet, so the
					// current time is saved as the first open.
					if (analytics.prefs.getInt("first_open_time", 0) == 0) {
						analytics.prefs.edit().putInt("first_open_time", now).apply();
					} else if (now - analytics.prefs.getInt("first_open_time", now) > 259200) {
						analytics.logEvent("app_open_d3");
						analytics.prefs.edit().putInt("first_open_time", -1).apply();
					}
				}
			} catch (Throwable e) {
				analytics.initialized = false;
			}
		}
		Analytics.instance.logEvent("open");

		// Save copies the live tilt into the tare, and Reset sets the tare to zero. Both persist
		// the tare through saveCalibration and then close the dialog.
		calibrateDialog = new CalibrateDialog();
		calibrateDialog.setArguments(new Bundle());
		calibrateDialog.onSaveListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onDraw subtracts the tare from the tilt, so copying the tilt here makes the
				// current pose read 0,0.
				bubbleView.tareX = bubbleView.tiltX;
				bubbleView.tareY = bubbleView.tiltY;
				saveCalibration(bubbleView);
				calibrateDialog.dismiss();
			}
		};
		calibrateDialog.onResetListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bubbleView.tareX = 0;
				bubbleView.tareY = 0;
				saveCalibration(bubbleView);
				calibrateDialog.dismiss();
			}
		};

		// onSensorChanged uses display to map the sensor axes. If display stays null, every
		// reading is stored as zero tilt.
		if (windowManager != null)
			display = windowManager.getDefaultDisplay();
		if (powerManager != null)
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
		// The view must be built after sensorManager is assigned, because its constructor looks up
		// the accelerometer through that field.
		bubbleView = new BubbleLevelView(this);

		RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_bubble, null, false);
		LinearLayout bubbleContainer = layout.findViewById(R.id.bubble_container);
		bubbleContainer.addView(bubbleView);
		bubbleContainer.setGravity(Gravity.CENTER);
		setContentView(layout);

		adHolder.container = findViewById(R.id.ad_container);
		View privacyPolicy = findViewById(R.id.privacy_policy);
		// When the consent result arrives, ads are loaded and the privacy button is shown only if
		// privacy options are required.
		ConsentManager.instance.init(getApplicationContext(), this, new ConsentListener() {
			@Override
			public void onConsentResult(boolean canRequestAds) {
				AdLoader.load(getApplicationContext(), new PrivacyCallback(BubbleActivity.this, canRequestAds));
				privacyPolicy.setVisibility( ConsentManager.instance.isPrivacyOptionsRequired() ? View.VISIBLE : View.GONE);
			}
		});

		// The fragment is added only when no fragment with this tag exists, so a recreated
		// activity does not get a second copy.
		if (getSupportFragmentManager().findFragmentByTag(TopBubbleFragment.TAG) == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			TopBubbleFragment fragment = new TopBubbleFragment();
			Bundle params = new Bundle();
			fragment.setArguments(params);
			ft.add(R.id.top_bubble_container, fragment, TopBubbleFragment.TAG);
			ft.commit();
		}

		// The button's visibility is also set here, before any consent result arrives.
		privacyPolicy.setVisibility( ConsentManager.instance.isPrivacyOptionsRequired() ? View.VISIBLE : View.GONE);
		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConsentManager consentManager = ConsentManager.instance;
				Context appContext = getApplicationContext();
				BubbleActivity activity = BubbleActivity.this;
				// After the privacy form, this listener shows any existing ad controller, reloads
				// the ad, refreshes the button's visibility and shows the app-open ad if a manager
				// exists.
				ConsentListener listener = new ConsentListener() {
					@Override
					public void onConsentResult(boolean canRequestAds) {
						AdController controller = adHolder.controller;
						if (controller != null) {
							controller.show(BubbleActivity.this, true);
						}
						AdLoader.instance.loadAd(getApplicationContext());
						privacyPolicy.setVisibility( ConsentManager.instance.isPrivacyOptionsRequired() ? View.VISIBLE : View.GONE);
						AppOpenAdManager adManager = MyApplication.appOpenAdManager;
						if (adManager != null) {
							adManager.show(null);
						}
					}
				};
				// the consent update is requested only once
				if (!consentManager.updateRequested) {
					BillingClient.Builder builder = new BillingClient.Builder();
					BillingClient requestParams = new BillingClient(builder);
					// The flag is set before request is called, so a tap while the request is
					// still running also does nothing.
					consentManager.updateRequested = true;
					(consentManager.client = BillingClientFactory.getInstance(appContext).getClient())
							.request(activity, requestParams, new ConnectedListener(consentManager, appContext, activity, listener),
									new FailureListener(consentManager, activity, listener));
				}
			}
		});

		View showCalibrate = findViewById(R.id.show_calibrate);
		showCalibrate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The isAdded check stops the same dialog instance from being shown twice.
				if (calibrateDialog != null && !calibrateDialog.isAdded()) {
					calibrateDialog.show(getSupportFragmentManager(), "calibrate");
				}
			}
		});

		// This listener is registered here and set back to null in onDestroy.
		MyApplication.appOpenAdManager.setListener(new AppOpenAdManager.Listener() {

		});

	}

	@Override
	public final void onDestroy() {
		// The ad loader is destroyed before super.onDestroy, and only if a controller was ever
		// created.
		AdController controller = adHolder.controller;
		if (controller != null) {
			controller.loader.destroy();
		}
		MyApplication.appOpenAdManager.setListener(null);
		super.onDestroy();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// These item ids match the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.calibrate);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.reset_calibration);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		// An id that is not handled returns false, which lets the framework keep handling the
		// item.
		switch(item.getItemId()) {
			case 1:
				// Same tare logic as the calibrate dialog's Save, without the dialog.
				bubbleView.tareX = bubbleView.tiltX;
				bubbleView.tareY = bubbleView.tiltY;
				saveCalibration(bubbleView);
				break;
			case 2:
				bubbleView.tareX = 0;
				bubbleView.tareY = 0;
				saveCalibration(bubbleView);
				break;
			case 3:
				break;
			default:
				retValue = false;
				break;
		}

		return retValue;
	}



	@Override
	public final void onPause() {
		super.onPause();
		AdController controller = adHolder.controller;
		if (controller != null) {
			controller.loader.pause();
		}

		// Sensor callbacks stop while the activity is paused. onResume registers them again and
		// acquires the wake lock that is released here.
		if (bubbleView != null && sensorManager != null) {
				bubbleView.getActivity().sensorManager.unregisterListener(bubbleView);
		}
				if (wakeLock != null)
					wakeLock.release();
	}

		@Override
		public final void onResume() {
			super.onResume();
			AdController controller = adHolder.controller;
			if (controller != null) {
				controller.loader.resume();
			}
			if (wakeLock != null)
				wakeLock.acquire();
			// The view is registered only when its constructor found an accelerometer.
			// SENSOR_DELAY_UI sets the update rate.
			if (bubbleView != null && sensorManager != null) {
				SensorManager sm = bubbleView.getActivity().sensorManager;
				if (sm != null) {
					Sensor accel = bubbleView.accelerometer;
					if (accel != null) {
						sm.registerListener(bubbleView, accel, SensorManager.SENSOR_DELAY_UI);
					}
				}
			}
		}

		@Override
		public final void onStart() {
			super.onStart();
			AppOpenAdManager adManager = MyApplication.appOpenAdManager;
			// The app-open ad is loaded only when consent allows ad requests.
			if (adManager != null && ConsentManager.instance.canRequestAds())
				adManager.load();
		}

	/**
	 * Writes to the BubblePrefsCalibration file, the same file the view constructor reads at
	 * startup. commit writes synchronously.
	 */
	public static void saveCalibration(BubbleLevelView bubbleView)
	{
		SharedPreferences prefs = bubbleView.getActivity().getSharedPreferences("BubblePrefsCalibration", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putFloat("XTare", bubbleView.tareX);
				e.putFloat("YTare", bubbleView.tareY);
				e.commit();
			}
		}
	}

	// action 1 means the dialog was opened from the back button
	@Override
	public final void onRateDialogResult(float mark, boolean no, int action) {
		// A rating of 4 or more that was not declined is logged. Setting show_rate_counter to 1
		// makes onBackPressed skip the prompt from then on. If the dialog came from the back
		// button, the back action is then completed.
		if ((!no) && (mark >= 4)) {
			Analytics.instance.logEvent("rate", "stars", "" + mark, "action", "rated");
			preferences.edit().putInt("show_rate_counter", 1).apply();
			if (action == 1)
				super.onBackPressed();
			return;
		}
		// A rating below 4 is logged and stored the same way, so the prompt also stops appearing.
		if (!no) {
			Analytics.instance.logEvent("rate", "stars", "" + mark, "action", "rated");
			preferences.edit().putInt("show_rate_counter", 1).apply();
		} else {
			// Not now stores the current time in seconds and adds one to the postpone count.
			// onBackPressed uses both to limit how often the prompt appears.
			Analytics.instance.logEvent("rate", "action", "not_now");
			preferences.edit()
					.putLong("last_rate_show_time", System.currentTimeMillis() / 1000)
					.apply();
			preferences.edit()
					.putInt("has_postponed_rated", preferences.getInt("has_postponed_rated", 0) + 1)
					.apply();
		}
		// Calling super.onBackPressed skips the prompt logic in this class's own onBackPressed
		// override.
		if (action == 1)
			super.onBackPressed();
	}

	/**
	 * Inner view that both receives accelerometer events and draws the level. It reads and changes
	 * the outer activity's scale factors, flags and edge arrays.
	 */
	public final class BubbleLevelView
		extends View implements SensorEventListener
	{
		/**
		 * tiltX and tiltY hold raw screen-aligned accelerometer values from onSensorChanged. tareX
		 * and tareY are the saved offsets subtracted from them in onDraw.
		 */
		public float tiltX, tiltY;
		public float tareX, tareY;
		public Bitmap bubbleHorizontal, bubbleHorizontalRotated;
		public Bitmap bubbleSquare, bubbleSquareRotated;
		public Bitmap bubbleCircle, bgCircle, bgCircleVertical, bgCircleRotated, bgBar, bgBarRotated;
		public Bitmap  bubbleMargin, marginRotated90, marginRotated180, marginRotated270;
		public Bitmap centerMark;
		public Bitmap	textBox;
		public TextPaint textPaint;
		public Rect textBounds = new Rect();
		public Sensor accelerometer;
		public Matrix rotationMatrix;
		/**
		 * The eased bubble position, carried from one frame to the next. A value of 0 means the
		 * position is not set yet.
		 */
		public float smoothX, smoothY;

		public BubbleLevelView(Context context) {
			super(context);
			textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(50);
			textPaint.setTypeface(Typeface.SERIF);
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setColor(0xFFBFBFBF);
			rotationMatrix = new Matrix();

			// These flags belong to the activity and are reset each time a view is built.
			levelReady = false;
			calibrating = false;
			flatAlertShown = false;
			smoothX = 0;
			smoothY = 0;

			// accelerometer stays null if sensorManager is null or no default accelerometer
			// exists, and onResume then skips registering the listener.
			if (sensorManager != null)
				accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			// retrieve calibration offsets
			SharedPreferences prefs = BubbleActivity.this.getSharedPreferences("BubblePrefsCalibration", Context.MODE_PRIVATE);
			// The default LEVEL_MIN of 0 means no offset is applied until a calibration is saved.
			tareX = prefs.getFloat("XTare", LEVEL_MIN);
			tareY = prefs.getFloat("YTare", LEVEL_MIN);

			BitmapFactory.Options opt;

			opt = new BitmapFactory.Options();
			opt.inDither = true;
			// Asks for 16-bit decoding with dithering to cut bitmap memory.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			// One matrix is reused for every rotated copy: set to 90 degrees first, then 180, then
			// 270.
			Matrix verticalMatrix = new Matrix();
			verticalMatrix.setRotate(90);

			bgCircle = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bubble_normal, opt);
			bgCircleVertical = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bubble_hv, opt);
			bgCircleRotated = Bitmap.createBitmap(bgCircleVertical, 0, 0, bgCircleVertical.getWidth(), bgCircleVertical.getHeight(), verticalMatrix, false);
			centerMark = BitmapFactory.decodeResource(getResources(), R.drawable.gcenter, opt);
			bgBar = BitmapFactory.decodeResource(getResources(), R.drawable.ghorizontal, opt);
			bgBarRotated = Bitmap.createBitmap(bgBar, 0, 0, bgBar.getWidth(), bgBar.getHeight(), verticalMatrix, false);
			bubbleCircle = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_normal, opt);
			bubbleSquare = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_sq, opt);
			textBox = BitmapFactory.decodeResource(getResources(), R.drawable.textbox, opt);
			bubbleSquareRotated = Bitmap.createBitmap(bubbleSquare, 0, 0, bubbleSquare.getWidth(), bubbleSquare.getHeight(), verticalMatrix, false);
			bubbleMargin = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_margin, opt);
			bubbleHorizontal = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_h, opt);
			marginRotated90 = Bitmap.createBitmap(bubbleMargin, 0, 0, bubbleMargin.getWidth(), bubbleMargin.getHeight(), verticalMatrix, false);
			verticalMatrix.setRotate(180);
			marginRotated180 = Bitmap.createBitmap(bubbleMargin, 0, 0, bubbleMargin.getWidth(), bubbleMargin.getHeight(), verticalMatrix, false);
			verticalMatrix.setRotate(270);
			marginRotated270 = Bitmap.createBitmap(bubbleMargin, 0, 0, bubbleMargin.getWidth(), bubbleMargin.getHeight(), verticalMatrix, false);

			// scale bubble travel to the size of the background image (designed for 330px)
			float scaleX = bgCircle.getWidth() / 330f;
			float scaleY = bgCircle.getHeight() / 330f;
			bubbleRangeX*=scaleX;bubbleRangeY*=scaleY;
			bubbleScaleX *= scaleX;bubbleScaleY *= scaleY;

			// Made after the matrix was set to 270 degrees. onDraw reads this bitmap's size before
			// its steep-tilt branch builds a new one.
			bubbleHorizontalRotated = Bitmap.createBitmap(bubbleHorizontal, 0, 0, bubbleHorizontal.getWidth(), bubbleHorizontal.getHeight(), verticalMatrix, false);
		}

		@Override
		public final void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// apply calibration offsets
			float posX = tiltX-tareX;
			float posY = tiltY-tareY;

			float w = canvas.getWidth();
			float h = canvas.getHeight();
			float vGap;

			float bgHeight = bgCircle.getHeight();
			float bgWidth = bgCircle.getWidth();
			// These names are swapped against the getters: bch is the bar bitmap's width and bcw
			// is its height. The layout math below depends on this pairing.
			float bch = bgCircleVertical.getWidth();
			float bcw = bgCircleVertical.getHeight();
			float bish = bubbleCircle.getHeight();
			float bihw = bubbleSquare.getHeight();
			float bihh = bubbleSquare.getWidth();
			float bim = bubbleMargin.getWidth();
			float bimh = bubbleMargin.getHeight();

			// Example: with bch 400, circle height 330 and bcw 60, narrow is 70 and vGap is 10. A
			// negative gap falls back to 5 pixels.
			float  narrow = bch - bgHeight;
			vGap = narrow - bcw;
			if (vGap < 0)
				vGap = 5;

			float topOffset = getResources().getDimension(R.dimen.disk_margin_top);
			float barLeft = textBox.getWidth() / 17;
			float barTop = narrow - textBox.getHeight();
			if (barTop < 0)
				barTop = 1;

			// Example: with h 1000, bcw 60 and bch 400, the margin is 500 - 260 = 240.
			float topMargin = (h/2 - ((bcw*2+bch)/2));	// compute margins to always center the drawing vertically

			// smooth position of level
			if (smoothX == 0)
				smoothX = posX;	// initialze positions
			if (smoothY == 0)
				smoothY = posY;
			float tx = smoothX, ty = smoothY;
			// only interpolate if change is greater than deadband
			double deadBand = 0.01;
			// Each frame moves the position one sixth of the way to the target, but only when the
			// gap is at least 0.01. For example, tx 0.4 with posX 1.0 becomes 0.5. The invalidate
			// call at the end of onDraw keeps this easing going.
			if (posX - tx >= deadBand)
				tx += (posX-tx)/6;
			if (posX - tx <= -deadBand)
				tx += (posX-tx)/6;
			if (posY - ty >= deadBand)
				ty += (posY-ty)/6;
			if (posY - ty <= -deadBand)
				ty += (posY-ty)/6;
			smoothX = tx;
			smoothY = ty;

			float textPosX = tx * degreesPerUnit;	// interpolated displayed angle
			float textPosY = degreesPerUnit * ty;	// interpolated horizontal angle

			// topX centres the bar bitmap horizontally. The circle sits below the top bar, and the
			// side bar sits right of the circle, separated by vGap.
			float topX = w/2 - bch/2;
			float topY = topOffset + bcw + topMargin;
			float sideX = topX + bgWidth + vGap;		// bgWidth is normal circle's width
			float centerX = topX + bgWidth/2;
			float centerY = bgWidth/2 + topY;
			float tlbx = centerX - (bish/2);
			float tlby = centerY - (bish/2);
			float sideMarginY = topY + bch/2 - bihh/2;
			float sideCenterX = sideX + bcw/2;
			float slbx = sideCenterX - bihw/2;
			float topMarginX = bch/2 + topX - bihh/2;
			float topMarginY = bcw/2 - bihw/2 + topMargin;
			float tlbxr = centerX - bubbleHorizontalRotated.getWidth() / 2;
			float tlbyr = centerY - bubbleHorizontalRotated.getHeight() / 2;

			// keep the bubble inside the circle
			double th = 0;
			float clampedX, clampedY;
			// 46.24 is 6.8 squared. Beyond that radius the bubble is pinned at radius 7 in the
			// same direction. atan only covers -90 to 90 degrees, so a negative tx adds pi.
			// Example: tx -5, ty 5 gives -45 + 180 = 135 degrees, so clampedX ≈ -4.95 and clampedY
			// ≈ 4.95.
			if (ty*ty+tx*tx > 46.24f) {
				th = Math.atan(ty / tx);
				if ( tx < 0)
				  th += Math.PI;
				clampedX = (float) Math.cos(th) * 7.0f;
				clampedY = (float) Math.sin(th) * 7.0f;
			} else {
				clampedY = ty;
				clampedX = tx;
			}

			// The angle in degrees. It stays 0 inside the radius and is used to rotate the
			// bar-shaped bubble.
			float tv = (float) (th * 180.0 / Math.PI);
			// draw circular level
			canvas.drawBitmap(bgCircle, topX, topY, null);

			// draw side bar
			canvas.drawBitmap(bgCircleRotated, sideX, topY, null);

			// draw top bar
			canvas.drawBitmap(bgCircleVertical, topX, topMargin, null);

			// draw screen text
			float textY = topY + bgHeight + barTop;
			canvas.drawBitmap(textBox, topX, textY, null);

			// display horizontal and vertical degrees
			String angleText;
			// Text height is half the text box height.
			float gridExtent = (textBox.getHeight()/2);
			textPaint.setTextSize(gridExtent);		  // text scaled to grid box

			// display horizontal angle
			if (textPosY < 46 && textPosY > -46) {
				// Rounds to steps of 0.2 degrees. For example, 3.27 gives round(16.35) = 16, then
				// 32, then 3.2. Angles at 46 degrees or more are not drawn.
				float round = Math.round(textPosY * 5) * 2;
				NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
				numberFormat.setMinimumFractionDigits(1);
				angleText = getResources().getString(R.string.coordinate_y, numberFormat.format(round / 10f));
				textPaint.getTextBounds(angleText, 0, angleText.length(), textBounds);
			    canvas.drawText(angleText, textBox.getWidth() / 2  +topX + barLeft, textY + textBox.getHeight() * .7f, textPaint);
			}

			// display tilt angle
			if (textPosX < 46f && textPosX > -46f) {
				float round = Math.round(textPosX * 5) * 2;
				NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
				numberFormat.setMinimumFractionDigits(1);
				angleText = getResources().getString(R.string.coordinate_x, numberFormat.format(round / 10f));
				textPaint.getTextBounds(angleText, 0, angleText.length(), textBounds);
				// The X angle text sits at the box's left side, and the Y angle text above is
				// shifted half a box width to the right.
				canvas.drawText(angleText, topX + barLeft, textY + textBox.getHeight() * .7f, textPaint);
			}

			// generate horizontal rotation angle
			float tH = 0;
			if (!calibrating) {
				float round = Math.round(textPosX * 5) * 2;
				tH = round / 10f;
			}

			// generate vertical rotation angle
			float round = Math.round(textPosY * 5) * 2;
			float tV = round / 10f;

			// leveled mode detection
			if ((!flatAlertShown) && (((tH == 0) && (tV == 0)) || ((tH == 0) && ((tV > 45) || (tV < -45))) || ((tV == 0) && ((tH > 45) || (tH < -45)))))
				flatAlertShown = true;

			// The flag is cleared by the conditions below, tested against the value that may have
			// just been set above.
			if ((flatAlertShown) && (((tH == 0) && (tV == 0)) || (((tV < 45) && (tV > -45)) && ((tH < 45) && (tH > -45))) || ((tH != 0) && ((tV > 45) || (tV < -45))) || ((tV != 0) && ((tH > 45) || (tH < -45)))))
				flatAlertShown = false;

			// If the sum of the absolute angles is under 58 degrees, the normal bubbles are drawn.
			// Otherwise the rotated bubble and margin markers are drawn. For example, 40 and 20
			// degrees sum to 60 and take the else branch.
			if (Math.abs(textPosX) + Math.abs(textPosY) < 58f) {

				// bubbles
				canvas.drawBitmap(bubbleCircle, tlbx + (((clampedX) * bubbleScaleX)), tlby - (((clampedY) * bubbleScaleY)), null);
				canvas.drawBitmap(bubbleSquareRotated, slbx, sideMarginY - (ty * bubbleRangeY), null);
				canvas.drawBitmap(bubbleSquare, topMarginX + (tx * bubbleRangeX), topMarginY, null);
			} else {
				// render rotated rectangular bubble
				rotationMatrix.reset();
				// Example: a tv of 135 degrees rotates the bubble by 360 - 135 + 90 = 315 degrees.
				rotationMatrix.setRotate(360.0f - tv + 90f);
				bubbleHorizontalRotated = Bitmap.createBitmap(bubbleHorizontal, 0, 0, bubbleHorizontal.getWidth(), bubbleHorizontal.getHeight(), rotationMatrix, false);
				canvas.drawBitmap(bubbleHorizontalRotated, tlbxr + (clampedX * bubbleScaleX) , tlbyr - (clampedY * bubbleScaleY), null);

				// render margin display bubbles
				for (int i = 0; i < 4; i++) {
					yEdges[i] = false;
					xEdges[i] = false;
				}

				// For the side bar: if Y is within ±46, the right edge is chosen for X of 0 or
				// more and the left edge otherwise. If Y is outside that range, the top edge is
				// chosen for positive Y and the bottom edge otherwise.
				if (textPosY <= 46 && textPosY >= -46 && textPosX >= 0)
					xEdges[0] = true;
				else if (textPosY <= 46 && textPosY >= -46 && textPosX <= 0)
					xEdges[2] = true;
				else if (textPosY > 0)
					xEdges[1] = true;
				else
					xEdges[3] = true;

				// For the top bar: if X is within ±46, the top edge is chosen for Y of 0 or more
				// and the bottom edge otherwise. If X is outside that range, the right edge is
				// chosen for positive X and the left edge otherwise.
				if ((textPosX <= 46) && (textPosX >= -46) && (textPosY >= 0))
					yEdges[1] = true;
				else if ((textPosX <= 46) && (textPosX >= -46) && (textPosY <= 0))
					yEdges[3] = true;
				else if (textPosX > 0)
					yEdges[0] = true;
				else
					yEdges[2] = true;

				if (xEdges[0])
					canvas.drawBitmap(marginRotated90, sideX + bcw - bimh, sideMarginY - (bubbleRangeY * ty), null);
				if (xEdges[1])
					canvas.drawBitmap(bubbleMargin, sideCenterX - bim / 2, topY, null);
				if (xEdges[2])
					canvas.drawBitmap(marginRotated270, sideX, sideMarginY - (ty * bubbleRangeY), null);
				if (xEdges[3])
					canvas.drawBitmap(marginRotated180, sideCenterX - bim / 2, topY + bch - bimh, null);

				if (yEdges[0])
					canvas.drawBitmap(marginRotated90, topX + bch - bimh, topMargin + bcw / 2 - bim / 2, null);
				if (yEdges[1])
					canvas.drawBitmap(bubbleMargin, (bubbleRangeX * tx) + topMarginX, topMargin, null);
				if (yEdges[2])
					canvas.drawBitmap(marginRotated270, topX, topMargin + bcw / 2 - bim / 2, null);
				if (yEdges[3])
					canvas.drawBitmap(marginRotated180, (tx * bubbleRangeX) + topMarginX, topMargin + bcw - bimh, null);
			}

			// draw center marks
			canvas.drawBitmap(centerMark, topX, topY, null);
			canvas.drawBitmap(bgBarRotated, sideX + 1, topY, null);
			canvas.drawBitmap(bgBar, topX, topMargin - 1, null);

			// Schedules the next draw, so the view redraws without pause and the easing advances
			// even when no new sensor event arrives.
			invalidate();
		}

		@Override
		public final void onSensorChanged(SensorEvent event) {
			// Events from any other sensor type are ignored.
			if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
				return;

			// map the accelerometer axes to the current screen rotation
			if (display != null) {
				// Swaps and negates axes so that tilt always follows the screen. For example, with
				// ROTATION_90 tiltX is -values[1]. The default case also covers ROTATION_270.
				switch (display.getOrientation()){
					case Surface.ROTATION_0: // i.e conventional portrait
						tiltX = event.values[0];
						tiltY = event.values[1];
						break;
					case Surface.ROTATION_90:
						tiltX = -event.values[1];
						tiltY = event.values[0];
						break;
					case Surface.ROTATION_180: // i.e upside down portrait
						tiltX = -event.values[0];
						tiltY = -event.values[1];
						break;
					default:
						tiltX = event.values[1];
						tiltY = -event.values[0];
						break;
				}
			} else {
				tiltX = 0;
				tiltY = 0;
			}
		}


		@Override
		public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		/**
		 * Gives saveCalibration and the activity code a way to reach the outer activity's
		 * preferences and sensor manager.
		 */
		private BubbleActivity getActivity() {
			return BubbleActivity.this;
		}
	}

	@Override
	public final boolean onKeyDown( int keyCode, KeyEvent event) {
		return super.onKeyDown( keyCode, event);
	}

	@Override
	public final void onBackPressed() {
		// If a rating was already stored, back acts normally. The first time the check reaches the
		// else-if, it only records has_rated_1 and still shows the prompt. After that, the prompt
		// appears only with fewer than 5 postponements and more than 172800 seconds (two days)
		// since the last Not now. Example: 2 postponements, the last one 100000 seconds ago, gives
		// a normal back.
		int counter = preferences.getInt("show_rate_counter", 0);
		boolean needRate = true;
		if (counter >= 1 )
			needRate = false;
		else if (!preferences.getBoolean("has_rated_1", false))
			preferences.edit().putBoolean("has_rated_1", true).apply();
		else {
			int postponedCount = preferences.getInt("has_postponed_rated", 0);
			long nowtime = System.currentTimeMillis() / 1000;
			long lastShowTime = preferences.getLong("last_rate_show_time", 0);
			if (!((postponedCount < 5 ) && (nowtime > lastShowTime + 172_800)))
				needRate = false;
		}
		if (needRate) {
			String appName = getResources().getString(R.string.app_name);
			// The tag check stops a second rate dialog from stacking on top of one already shown.
			if (getSupportFragmentManager().findFragmentByTag("rateee_dialog") == null) {
				RateDialog rateDialog = new RateDialog();
				rateDialog.setArguments(new Bundle());
				Bundle args = new Bundle();
				args.putString("app_name", appName);
				// action 1 tells onRateDialogResult to complete the back navigation once the user
				// answers.
				args.putInt("action", 1);
				rateDialog.setArguments(args);
				rateDialog.setCancelable(true);
				rateDialog.show(getSupportFragmentManager(), "rateee_dialog");
			}
		}
			// When the prompt is needed, this press is used up. Leaving the screen then waits for
			// the dialog's result.
			if (!needRate) {
				super.onBackPressed();
			}
	}
}
