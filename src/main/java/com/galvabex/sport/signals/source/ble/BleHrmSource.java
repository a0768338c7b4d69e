/*
 * Turns Bluetooth LE heart rate packets into heart-rate signals that carry a running calorie
 * total, using the age, weight and sex given at construction. Each packet adds the calories for
 * the time since the previous packet, computed at the previous packet's heart rate.
 */
package com.galvabex.sport.signals.source.ble;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.galvabex.sport.signals.SignalBuilder;
import com.galvabex.sport.signals.Utils;
import com.galvabex.sport.signals.hal.BleAccess;
import com.galvabex.sport.signals.hal.BleController;
import com.galvabex.sport.signals.hal.BleUUID;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint({"NewApi", "DefaultLocale"})
public class BleHrmSource extends AbstractBleSource {
	
	private int mAge;
	private int mWeight;
	private boolean mIsMale;
	private long mPrevMil = 0;
	private int mPrevBpm;
	private double mTotalKcals = 0;
	
	public BleHrmSource(String btAddr, int age, int weight, boolean isMale) {
		super(btAddr, BleUUID.SVC_HRM);

		mAge = age;
		mWeight = weight;
		mIsMale = isMale;
	}

	@Override
	protected void enableNotification(BleController bleCtrl) {
		bleCtrl.requestAccess(BleAccess.HRM_ENABLE_NOTIFICATION);
	}

	@Override
	protected void disableNotification(BleController bleCtrl) {
		bleCtrl.requestAccess(BleAccess.HRM_DISABLE_NOTIFICATION);
	}

	@Override
	protected List<Bundle> parseNotification(UUID chrUUID, ByteBuffer buf) {
		short FORMAT_MASK = 0x01;

		int bpm = 0;
		short flags = Utils.getUINT8(buf);
		short format = (short) (flags & FORMAT_MASK);
		if (format == 0) { // 0: UINT8, 1: UINT16
			bpm = Utils.getUINT8(buf);
		}
		else {
			bpm = Utils.getUINT16(buf);
		}
		
		long currMil = System.currentTimeMillis();
		double diffSec = 0;
		// The first sample, and the first sample after zeroize, has no previous time, so it adds
		// zero seconds.
		if (mPrevMil > 0) {
			diffSec = (currMil - mPrevMil) / 1000.0;
		}
		
		// Uses the earlier bpm because that rate held over the interval just ended; mPrevBpm
		// starts at 0.
		mTotalKcals += Utils.getDiffCalories(mPrevBpm,
				diffSec, 
				mWeight, 
				mAge, 
				mIsMale);
		
		mPrevBpm = bpm;
		mPrevMil = currMil;
		
		// Resets the buffer's position and limit; the buffer is not read again after this.
		buf.clear();
		
		List<Bundle> signals = new ArrayList<Bundle>();
		// The signal gets the total truncated to whole calories, while the double keeps the
		// fractions for later sums.
		Bundle signal = SignalBuilder.buildHeartRate(bpm, 0, (int) mTotalKcals);
		signals.add(signal);
		return signals;
	}

	@Override
	protected List<Bundle> zeroize() {
		List<Bundle> zeroSignals = new ArrayList<Bundle>();
		// Keeps the accumulated calories, so the total is not lost on disconnect. The time without a
		// link is no exercise: the first sample after it adds no calories.
		mPrevMil = 0;
		zeroSignals.add(SignalBuilder.buildHeartRate(0, 0, (int)mTotalKcals));
		return zeroSignals;
	}
}
