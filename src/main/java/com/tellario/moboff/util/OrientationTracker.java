/*
 * Computes the device compass heading from accelerometer and magnetometer readings and publishes
 * it as a static azimuth in degrees, read through getAzimuth. start registers this listener for
 * both sensors and stop unregisters it. Each event keeps the latest raw values, and once both
 * kinds are known the rotation matrix yields an azimuth in radians. The stored azimuth changes
 * only after more than 200 ms since the last accepted change and only by more than one degree; the
 * owning activity is then notified on the UI thread.
 */
package com.tellario.moboff.util;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tellario.moboff.MainActivity;

public class OrientationTracker implements SensorEventListener {

	private final SensorManager mSensorManager;
	private final Sensor accelerometer;
	private final Sensor magnetometer;
	private final MainActivity context;

	private long timestamp = 0;
	private float lastComputedAzimuth = 0;

	/**
	 * Static, so every instance and every caller of getAzimuth share one value.
	 */
	private static float azimuth = 0;

	private float[] gravity;
	private float[] geomagnetic;

	public OrientationTracker(MainActivity _context) {
		context = _context;
		mSensorManager = (SensorManager) _context.getSystemService(Activity.SENSOR_SERVICE);
		accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	public void start() {
		System.out.println("orientation sensor started");
		mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
	}

	public void stop() {
		System.out.println("orientation sensor stopped");
		mSensorManager.unregisterListener(this);
	}

	public static float getAzimuth() {
		return azimuth;
	}


	public void updateAzimuth(float _azimuth) {
		// Radians become degrees in 0..360, so -1.5708 rad becomes -90 and then 270.
		float newAzimuth = (float)((LocationUtils.rad2deg(_azimuth)+360.0d)%360.0d);
		// Changes of one degree or less are dropped, so small jitter triggers no notification.
		if(Math.abs(azimuth - newAzimuth) > 1.0f) {
			azimuth = newAzimuth;
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Passes null instead of a sensor event.
					OrientationTracker.this.context.onSensorChanged(null);
				}
			});
			// The timestamp moves only when a change is accepted, and it gates the 200 ms check in
			// onSensorChanged.
			timestamp = System.currentTimeMillis();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			gravity = event.values;

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			geomagnetic = event.values;

		if (gravity != null && geomagnetic != null) {
			float R[] = new float[9];
			float I[] = new float[9];
			boolean success = SensorManager.getRotationMatrix(R, I, gravity,
					geomagnetic);
			// When getRotationMatrix fails, lastComputedAzimuth keeps its previous value.
			if (success) {
				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);
				// orientation contains: azimuth, pitch and roll
				lastComputedAzimuth = orientation[0];
			}
		}

		// Runs even when this event produced no new azimuth, so the last computed value is offered
		// again.
		if(System.currentTimeMillis() - timestamp > 200) {
			updateAzimuth(lastComputedAzimuth);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
