/*
 * Detects a flip of the device from Z acceleration: a reading below -7 arms it for 1.5 s, and a
 * reading above 7 while armed calls the listener once and blocks further triggers for 1 s.
 * getInstance keeps one shared detector and stores the context only when it first creates it.
 */
package com.brivovex.sdk.union.ui.floatwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

@SuppressLint("NewApi")
/**
 * 摇晃传感器
 *
 */
public class ShakeDetector implements SensorEventListener {

	private ShakeListener listener;
	private boolean isArmed = false;
	private boolean isCoolingDown = false;
	private static Context context;
	
	public static ShakeDetector instance;
	
	public static ShakeDetector getInstance(Context context) {
		if(instance == null) {
			instance = new ShakeDetector();
			instance.context = context;
		}
		return instance;
	}
	

	public void setListener(ShakeListener _listener) {
		listener = _listener;
	}

	@SuppressLint("NewApi")
	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// Arming is ignored during the cooldown, and further negative readings while armed do not
		// extend the 1.5 s window.
		if (z < -7) {
			if (!isArmed && !isCoolingDown) {
				isArmed = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						isArmed = false;
					}
				}, 1500);
			}
		} else if (z > 7) {
			if (isArmed && !isCoolingDown) {
				isCoolingDown = true;
				isArmed = false;
				// A listener must be set before the first trigger fires.
				listener.onShake();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						isCoolingDown = false;
					}
				}, 1000);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public interface ShakeListener {
		public void onShake();
	}

}
