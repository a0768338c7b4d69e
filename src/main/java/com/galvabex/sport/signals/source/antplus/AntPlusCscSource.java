/*
 * Reads an ANT+ bike speed sensor and, once that link is up, the cadence sensor on the same device
 * id. It turns raw cumulative revolution counts and event timestamps into speed, distance, cadence
 * and gear-estimate signals, each passed to record. requestPcc opens only the speed link; its
 * success callback subscribes to wheel events and then opens the cadence link, and releasePcc
 * closes whichever handles exist. The two event streams share state: each wheel event stores the
 * latest wheel rpm, and the next cadence event uses it to estimate the gear.
 */
package com.galvabex.sport.signals.source.antplus;

import android.os.Bundle;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.galvabex.sport.signals.SignalBuilder;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusCscSource extends AbstractAntPlusSource {

	/**
	 * Timestamp and cumulative count of the last new wheel event. Both being zero means no event
	 * has been seen yet, which getSpd uses to skip the first delta.
	 */
	private double mPrevWheelTime = 0;
	private long mPrevWheelRev = 0;
	private int mPrevWheelRepeat = 0;
	private double mPrevWheelRpm = 0;
	private double mPrevCrankTime = 0;
	private long mPrevCrankRev = 0;
	/**
	 * Wall-clock milliseconds of the last new crank event, used to zero the cadence after 6 s of
	 * repeated timestamps.
	 */
	private long mPrevCrankMil = 0;
	private boolean mCrankZeroized = false;
	private double mDistance = 0;
	/**
	 * Treated as metres per wheel revolution: getSpd multiplies it by revolutions per second and
	 * by 3.6 to get km/h, and divides the total metres by 1000 for distance.
	 */
	private double mRound;
	
	PccReleaseHandle<AntPlusBikeSpeedDistancePcc> rhSpeed;
	PccReleaseHandle<AntPlusBikeCadencePcc> rhCadence;
	
	public AntPlusCscSource(String devAddr, double round) {
		super(devAddr);
		mRound = round;
	}

	@Override
	public void requestPcc() {
		Log.d("Shit", "連接速度器");
		rhSpeed = AntPlusBikeSpeedDistancePcc.requestAccess(mService,
				mDeviceId, PROXIMITY_THRESHOLD, true, mSpdResultReceiver,
				mStateChangeReceiver);
	}

	@Override
	public void releasePcc() {
		if (rhSpeed != null) {
			rhSpeed.close();
		}
		
		if (rhCadence != null) {
			rhCadence.close();
		}
	}

	private AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> mSpdResultReceiver =
	new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {

		@Override
		public void onResultReceived(AntPlusBikeSpeedDistancePcc result,
				RequestAccessResult resultCode, DeviceState initialDeviceState) {
			processScanResult(resultCode);
			if (resultCode == RequestAccessResult.SUCCESS) {
				result.subscribeRawSpeedAndDistanceDataEvent(mWheelRevReceiver);
				
				// Cadence access is requested only after the speed link succeeds. This first
				// attempt passes a proximity of 0, while the retries below use
				// PROXIMITY_THRESHOLD.
				rhCadence = AntPlusBikeCadencePcc.requestAccess(
						mService,
						mDeviceId,
						0,
						true,
						mCadResultReceiver,
						mCadenceStateReceiver);
			}
		}
	};
	
	private AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver mWheelRevReceiver =
	new AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver() {

		@Override
		public void onNewRawSpeedAndDistanceData(long estTimestamp,
				EnumSet<EventFlag> eventFlags,
				BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
			
			double wheelTime = timestampOfLastEvent.doubleValue();
			// A repeated timestamp means no new wheel event; only a changed timestamp means the
			// wheel has turned again.
			if (wheelTime != mPrevWheelTime) {
				mPrevWheelRepeat = 0;
				record(getSpd(cumulativeRevolutions, wheelTime));
			}
			else {
				mPrevWheelRepeat++;
				// Testing equality rather than >= emits the zero-speed signal once per stop: the
				// counter keeps growing until a new timestamp resets it, so the sixth and later
				// repeats add nothing.
				if (mPrevWheelRepeat == 5) {
					record( SignalBuilder.buildBikeSpeed(
						0, 
						mDistance,
						mPrevWheelRev) );
				}
			}
			
		}
	};

	private AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> mCadResultReceiver = 
	new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {

		@Override
		public void onResultReceived(AntPlusBikeCadencePcc result,
				RequestAccessResult resultCode, DeviceState initialDeviceState) {
			if (resultCode == RequestAccessResult.SUCCESS) {
				result.subscribeRawCadenceDataEvent(mCadenceReceiver);
			}
			else {
				Log.d("Shit", String.format("踏頻器連接失敗: %s", resultCode.name()));
				// Cadence access is requested again after every failure until the user control
				// state is CLOSED.
				if (ctrlState != UserControlState.CLOSED) {
					Log.d("Shit", "重新連接踏頻器");
					rhCadence = AntPlusBikeCadencePcc.requestAccess(
							mService,
							mDeviceId,
							PROXIMITY_THRESHOLD,
							true,
							mCadResultReceiver,
							mCadenceStateReceiver);
				}

			}

		}
	};

	private AntPlusBikeCadencePcc.IRawCadenceDataReceiver mCadenceReceiver = 
	new AntPlusBikeCadencePcc.IRawCadenceDataReceiver(){

		@Override
		public void onNewRawCadenceData(long estTimestamp,
				EnumSet<EventFlag> eventFlags,
				BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
			
			double crankTime = timestampOfLastEvent.doubleValue();
			if (crankTime != mPrevCrankTime) {
				mCrankZeroized = false;
				mPrevCrankMil = System.currentTimeMillis();
				record( getCad(cumulativeRevolutions, crankTime) );
			}
			else {
				// The wheel is zeroed by counting repeated packets, but cadence is zeroed by
				// elapsed wall time. mCrankZeroized makes the zero signal fire only once per stop.
				long diffMil = System.currentTimeMillis() - mPrevCrankMil;
				if (diffMil > 6000) { // 6秒沒動, 歸零
					if (!mCrankZeroized) {
						mCrankZeroized = true;
						record( SignalBuilder.buildBikeCadence(0, mPrevCrankRev) );
						Log.d("Shit", "踏頻值歸零");
					}
				}
			}
			
		}
		
	};

	private Bundle getSpd(long wheelRev, double wheelTime) {
		
		long dRev = wheelRev - mPrevWheelRev;
		if (mPrevWheelRev == 0 && mPrevWheelTime == 0) {
			dRev = 0; // the first event only sets where counting starts
		}
		double dSec = wheelTime - mPrevWheelTime;
		// Example: with mRound 2.1, 3 revolutions in 1.5 s give 2 rev/s, which is 4.2 m/s, or
		// 15.12 km/h.
		double kmhr = 3.6 * mRound * (dRev / dSec);
		
		mPrevWheelRpm = 60 * dRev / dSec; // 最新輪速 (每分鐘轉數)
		// Distance comes from the absolute revolution count, not from summed deltas.
		mDistance = mRound * wheelRev / 1000;
		
		mPrevWheelRev = wheelRev;
		mPrevWheelTime = wheelTime;
		
		return SignalBuilder.buildBikeSpeed(kmhr, mDistance, wheelRev);
	}
	
	private Bundle getCad(long crankRev, double crankTime) {
		long dRev = crankRev - mPrevCrankRev;
		if (mPrevCrankRev == 0 && mPrevCrankTime == 0) {
			dRev = 0; // the first event only sets where counting starts
		}
		double dSec = crankTime - mPrevCrankTime;
		int rpm = (int)(60 * dRev / dSec);
		
		if (rpm > 0) {
			// Ratio of wheel rpm to crank rpm; for example, a wheel at 180 and a crank at 90 give
			// 2.0.
			double drate = mPrevWheelRpm / rpm;

			// -- 齒輪數評估
			int ct = 50;
			// Starts from 50 and divides by the ratio: 50 / 2.0 rounds to 25. If the result is
			// over 34, it is recomputed from 34 instead, so a ratio of 1.0 gives 34 and 34. A
			// result under 11 marks both values as -1; for example, a ratio of 6.0 gives 8.
			int st = (int)Math.round(ct / drate);
			if (st > 34) {
				ct = 34;
				st = (int)Math.round(ct / drate);
			}
			
			if (st < 11) {
				ct = -1;
				st = -1;
			}

			// The gear signal is recorded here, while the cadence bundle is returned for the
			// caller to record, so a cadence event with positive rpm produces two records.
			Bundle shiftSig = SignalBuilder.buildBikeShifter(ct, st);
			record(shiftSig);
		}
		
		mPrevCrankRev = crankRev;
		mPrevCrankTime = crankTime;
		
		return SignalBuilder.buildBikeCadence(rpm, crankRev);
	}
	
	/**
	 * Cadence device state changes are ignored; reconnection is driven only by the access-result
	 * retry.
	 */
	private AntPluginPcc.IDeviceStateChangeReceiver mCadenceStateReceiver = 
	new AntPluginPcc.IDeviceStateChangeReceiver() {
		
		@Override
		public void onDeviceStateChange(DeviceState newDeviceState) {
		}
	};
}
