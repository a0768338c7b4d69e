/*
 * Connects an Android hardware sensor to the source framework: turn-on registers this listener
 * with the default sensor of the configured type, turn-off unregisters it, and incoming events are
 * thinned out before reaching onSensorSampled. With no such sensor, turn-on calls onSensorNotFound
 * and returns false.
 */
package com.galvabex.sport.signals.source;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Locale;

public abstract class AbstractSensorSource extends AbstractSource implements SensorEventListener {
	private static final String TAG = "AbstractSensorSource";
	private int mType;
	private int mInterval;
	/**
	 * Starts at 0, so the first event passes the interval check.
	 */
	private long mPreviousMil = 0;

	public AbstractSensorSource(int type, int interval_millisecond) {
		mType = type;
		mInterval = interval_millisecond;
	}

	@Override
	protected boolean processTurnOn() {
		SensorManager smgr = (SensorManager)mService.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = smgr.getDefaultSensor(mType);
		
		// Registration uses the normal delay whatever mInterval is, because the interval is
		// enforced in onSensorChanged.
		if (sensor != null) {
			// Register for events.
			smgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			String msg = String.format(Locale.getDefault(), "Sensor not found (type=%d)", mType);
			Log.d(TAG, msg);
			onSensorNotFound();
			return false;
		}
		
		return true;
	}

	@Override
	protected boolean processTurnOff() {
		SensorManager smgr = (SensorManager)mService.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = smgr.getDefaultSensor(mType);
		
		// Turn-off repeats the lookup and returns false when no sensor exists.
		if (sensor != null) {
			// Unregister for events.
			smgr.unregisterListener(this, sensor);
		} else {
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// pass on at most one sample per interval
		long now = System.currentTimeMillis();
		// The comparison is strict and measured from the last forwarded event: with 1000 ms, an
		// event 1000 ms later is dropped and one 1001 ms later passes.
		if ((now - mPreviousMil) > mInterval) {
			onSensorSampled(event);
			mPreviousMil = now;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	protected abstract void onSensorSampled(SensorEvent event);
	protected abstract void onSensorNotFound();
}
