/*
 * The order of steps matters: the rotation and the sensor are set before the activity is built,
 * the reading is sent once the activity has registered, the looper is idled so the reading is
 * drawn, and then the decor view is drawn into a bitmap.
 */
package com.prilano.bubblelevel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start command (README), not a test: Robolectric, as the phone, launches BubbleActivity through
 * MyApplication with an accelerometer, gives it the reading -Dreading=x,y,z (m/s²) in the screen
 * rotation -Drotation=0..3, and writes a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception {
		// Needs at least three comma-separated numbers: fewer throw ArrayIndexOutOfBoundsException
		// and bad text throws NumberFormatException. The default 0,0,9.81 is a phone lying flat.
		String[] parts = System.getProperty("reading", "0,0,9.81").split(",");
		float[] reading = new float[3];
		for (int i = 0; i < 3; i++)
			reading[i] = Float.parseFloat(parts[i].trim());
		// The integer maps to Surface.ROTATION_0 through ROTATION_270 (values 0 to 3).
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Integer.getInteger("rotation", 0));
		SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		BubbleActivity activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(activity.bubbleView.accelerometer).setValues(reading).setTimestamp(1).build());
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view, which at xhdpi (2 px per dp) is 720 px wide for
		// w360dp.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory; target must already exist, or
		// FileOutputStream throws FileNotFoundException.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file.getAbsolutePath());
	}
}
