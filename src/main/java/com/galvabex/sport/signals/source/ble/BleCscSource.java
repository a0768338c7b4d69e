/*
 * Decodes Bluetooth LE cycling speed and cadence packets into speed, distance and cadence signals.
 * It keeps the previous wheel and crank counts and event times, so that each packet yields rates
 * from the differences. A timestamp that repeats in five packets after the first produces one zero
 * reading, and zeroize reports zero speed and cadence at the last known counts after a lost
 * connection.
 */
package com.galvabex.sport.signals.source.ble;

import android.os.Bundle;

import com.galvabex.sport.signals.FeedbackDb;
import com.galvabex.sport.signals.SignalBuilder;
import com.galvabex.sport.signals.Utils;
import com.galvabex.sport.signals.hal.BleAccess;
import com.galvabex.sport.signals.hal.BleController;
import com.galvabex.sport.signals.hal.BleUUID;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleCscSource extends AbstractBleSource {
	
	private static final String TAG = "BleCscSource";
	
	private double mPrevWheelTime = 0;
	private long mPrevWheelRev = 0;
	private int mPrevWheelRepeat = 0;
	private double mPrevCrankTime = 0;
	private int mPrevCrankRev = 0;
	private int mPrevCrankRepeat = 0;
	private double mDistance = 0;
	private double mRound;
	
	public BleCscSource(String btAddr, double round) {
		super(btAddr, BleUUID.SVC_CSC);
		mRound = round;
	}

	@Override
	protected void enableNotification(BleController bleCtrl) {
		bleCtrl.requestAccess(BleAccess.CSC_ENABLE_NOTIFICATION);
	}

	@Override
	protected void disableNotification(BleController bleCtrl) {
		bleCtrl.requestAccess(BleAccess.CSC_DISABLE_NOTIFICATION);
	}

	@Override
	protected List<Bundle> parseNotification(UUID chrUUID, ByteBuffer buf) {
		List<Bundle> signals = new ArrayList<Bundle>();
		
		// Bit 0 marks wheel data and bit 1 marks crank data. The wheel fields come first in the
		// packet, so they must be read before the crank fields.
		short flags = Utils.getUINT8(buf);
		boolean hasCad = (flags & 0x02) != 0;
		boolean hasSpd = (flags & 0x01) != 0;
		
		if (hasSpd) {
			long wheelRev = Utils.getUINT32(buf);
			// Event times are 16-bit counts of 1/1024 s, so they wrap every 64 s.
			double wheelTime = Utils.getUINT16(buf) / 1024.0;
			if (wheelTime != mPrevWheelTime) {
				mPrevWheelRepeat = 0;
				signals.add( getSpd(wheelRev, wheelTime) );
			}
			else {
				mPrevWheelRepeat++;
				if (mPrevWheelRepeat == 5) {
					signals.add( SignalBuilder.buildBikeSpeed(
						0, 
						mDistance,
						mPrevWheelRev
					) );
				}
			}
		}
		
		if (hasCad) {
			int crankRev = Utils.getUINT16(buf);
			double crankTime = Utils.getUINT16(buf) / 1024.0;
			if (crankTime != mPrevCrankTime) {
				mPrevCrankRepeat = 0;
				signals.add( getCad(crankRev, crankTime) );
			}
			else {
				mPrevCrankRepeat++;
				if (mPrevCrankRepeat == 5) {
					signals.add( SignalBuilder.buildBikeCadence(
						0,
						mPrevCrankRev
					) );
				}
			}
		}
		return signals;
	}

	@Override
	protected List<Bundle> zeroize() {
		List<Bundle> zeroSignals = new ArrayList<Bundle>();
		zeroSignals.add( SignalBuilder.buildBikeCadence(
				0,
				mPrevCrankRev
		) );
		zeroSignals.add( SignalBuilder.buildBikeSpeed(
				0,
				mDistance,
				mPrevWheelRev
		) );
		return zeroSignals;
	}
	
	private Bundle getSpd(long wheelRev, double wheelTime) {
		long dRev = wheelRev - mPrevWheelRev;
		if (mPrevWheelRev == 0 && mPrevWheelTime == 0) {
			dRev = 0; // the first event only sets where counting starts
		}
		double dSec = wheelTime - mPrevWheelTime;
		if (dSec < 0) {
			// Undoes one wrap of the 64 s clock: a previous time of 63.5 and a current time of 0.5
			// give -63 + 64 = 1 s.
			dSec += 64.0;
		}
		double kmhr = 3.6 * mRound * (dRev / dSec);
		
		// Distance follows the absolute wheel count: 1000 revolutions at an mRound of 2.1 give
		// 2.1.
		mDistance = mRound * wheelRev / 1000;
		
		mPrevWheelRev = wheelRev;
		mPrevWheelTime = wheelTime;
		
		return SignalBuilder.buildBikeSpeed(kmhr, mDistance, wheelRev);
	}
	
	private Bundle getCad(int crankRev, double crankTime) {
		int dRev = crankRev - mPrevCrankRev;
		if (dRev < 0) {
			// For example, a previous count of 65530 and a current count of 4 give -65526 + 65536
			// = 10 revolutions.
			dRev += 65536; // 兩 byte 的圈數計數器溢位
		}
		if (mPrevCrankRev == 0 && mPrevCrankTime == 0) {
			dRev = 0; // the first event only sets where counting starts
		}

		double dSec = crankTime - mPrevCrankTime;
		if (dSec < 0) {
			dSec = dSec + 64.0; // 兩 byte 的存儲空間僅能存到 64 秒
		}
		// Example: 2 revolutions over 1.5 s give (int)80.0 = 80 rpm. Readings above 150 are still
		// returned; they are only logged.
		int rpm = (int)(60 * dRev / dSec);
		if (rpm > 150) {
			String msg = String.format("RPM=%d (每秒圈數=%d, 秒差=%.2f)", rpm, 60*dRev, dSec);
			FeedbackDb.e(TAG, msg);
		}
		
		mPrevCrankRev = crankRev;
		mPrevCrankTime = crankTime;
		
		return SignalBuilder.buildBikeCadence(rpm, crankRev);
	}
}
