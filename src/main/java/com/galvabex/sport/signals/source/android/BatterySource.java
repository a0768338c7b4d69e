/*
 * Turns each battery-changed broadcast into a battery signal. Turning on registers the receiver
 * with the service. Every broadcast then passes the percent, raw level, scale and plug state to
 * record(), and turning off unregisters the receiver.
 */
package com.galvabex.sport.signals.source.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.galvabex.sport.signals.SignalBuilder;
import com.galvabex.sport.signals.source.AbstractSource;

/**
 * Reports the battery level from each system battery broadcast while turned on.
 */
public class BatterySource extends AbstractSource {

	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras fall back to level 0, scale 100 and plug state 0. The percent scales
			// the level to 100, so level 45 on scale 50 gives 90.0.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			// 電量百分比
			double percent = level * 100.0 / scale;
			record(SignalBuilder.buildBattery(percent, level, scale, plugged));
		}
	};

	@Override
	protected boolean processTurnOn() {
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
		// at once instead of waiting for the next change.
		mService.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return true;
	}

	@Override
	protected boolean processTurnOff() {
		// Valid only after processTurnOn, because Context.unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		mService.unregisterReceiver(mBatteryReceiver);
		return true;
	}
}
