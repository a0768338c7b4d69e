/*
 * Turns GPS fixes into position signals, adding a running distance built from the reported speed.
 * processTurnOn picks the update rate: with no bike speed sensor in the settings it uses speed
 * mode (no minimum time, 3 m), otherwise 6 s and 50 m. Each fix records a signal with speed in
 * km/h, fix time and distance. In speed mode each fix also schedules mZeroize 3 s later, which
 * records a speed of 0 if no newer fix arrived and the last speed was above 0. mPrevMil is shared
 * by both as the time of the last fix or the last zeroing.
 */
package com.galvabex.sport.signals.source.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.galvabex.sport.signals.FeedbackDb;
import com.galvabex.sport.signals.Settings;
import com.galvabex.sport.signals.SignalBuilder;
import com.galvabex.sport.signals.Utils;
import com.galvabex.sport.signals.source.AbstractSource;

public class GpsSource extends AbstractSource implements LocationListener {
	private static final String TAG = "GpsSource";
	// 速度模式的 GPS 更新最短時間(毫秒)
	private static final long GPS_MIN_TIME_SPD = 0;
	// 速度模式的 GPS 更新最短位移(公尺)
	private static final float GPS_MIN_DIST_SPD = 3;
	// 位置模式的 GPS 更新最短時間(毫秒)
	private static final long GPS_MIN_TIME_LOC = 6000;
	// 位置模式的 GPS 更新最短位移(公尺)
	private static final float GPS_MIN_DIST_LOC = 50;
	// 多少毫秒內沒有變化(沒有 update)時歸零
	private static final long ZEROIZE_MIL = 3000;
	// 多少速度以下一律視為靜止
	private static final double SPEED_THRESHOLD = 1.0;

	private Handler mHandler;
	private Bundle mLastSignal = null;
	private long mPrevMil = 0;
	/**
	 * Kilometres, summed from speed times elapsed time, not from the distance between positions.
	 */
	private double mDistance = 0;
	private boolean mIsSpeedMode = false;
	
	public GpsSource() {
		mHandler = Utils.getSharedHandler();
		mLastSignal = SignalBuilder.buildPosition(0, 0, 0, 0, 0, 0);
	}

	@Override
	protected boolean processTurnOn() {
		try {
			LocationManager locmgr = 
					(LocationManager)mService.getSystemService(Context.LOCATION_SERVICE);
			Settings settings = new Settings(mService);
			
			mIsSpeedMode = !settings.hasBikeSpeedSensor();
			if (mIsSpeedMode) {
				// 沒有速度感測器時，由 GPS 取得速度
				locmgr.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, GPS_MIN_TIME_SPD, GPS_MIN_DIST_SPD, this);
			} else {
				// 有速度感測器時，只需要位置
				locmgr.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, GPS_MIN_TIME_LOC, GPS_MIN_DIST_LOC, this);
			}
		} catch (NullPointerException npe) {
			// A null service or location manager ends up here; it is logged and reported as a
			// failed turn-on.
			FeedbackDb.e(TAG, npe);
			return false;
		}
		
		return true;
	}

	@Override
	protected boolean processTurnOff() {
		try {
			LocationManager locmgr = 
				(LocationManager)mService.getSystemService(Context.LOCATION_SERVICE);
			locmgr.removeUpdates(this);
		} catch (NullPointerException npe) {
			FeedbackDb.e(TAG, npe);
			return false;
		}
		
		return true;
	}

	/**
	 * Speed in m/s is multiplied by 3.6; for example, 0.25 m/s gives 0.9 km/h, which is below
	 * SPEED_THRESHOLD and is recorded as 0.
	 */
	public void onLocationChanged(Location loc) {
		try {
			final long currMil = System.currentTimeMillis();

			// The first fix adds no distance. For example, 5 m/s with 2 s since the previous fix
			// adds 5 * 2 / 1000 = 0.01 km.
			if (mPrevMil != 0) {
				// 計算經過秒數
				final double diffSec = (currMil - mPrevMil) / 1000D;
				// 加上距離(公里)
				mDistance += loc.getSpeed() * diffSec / 1000;
			}

			// 目前毫秒參考
			mPrevMil = System.currentTimeMillis();

			// 取得速度
			// speed = meters / second
			double speed = loc.getSpeed() * 3.6D;
			// 如果小於一律歸 0
			speed = (speed < SPEED_THRESHOLD) ? 0 : speed;

			// 紀錄
			mLastSignal = SignalBuilder.buildPosition(
					loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), 
					speed, loc.getTime(), mDistance);
			record(mLastSignal);

			// 若靠 GPS 取得速度，就設一個到時歸零的訊息
			if (mIsSpeedMode) {
				// Earlier delayed tasks are not removed, but each one compares elapsed time with
				// mPrevMil, so a task from an older fix does nothing once a newer fix has arrived
				// within 3 s.
				mHandler.postDelayed(mZeroize, ZEROIZE_MIL);
			}
		} catch (NullPointerException npe) {
			FeedbackDb.e(TAG, npe);
		}
	}

	private Runnable mZeroize = new Runnable() {
		@Override
		public void run() {
			try {
				// 鎖住等待更新
				synchronized (mLastSignal) {
					// 取現在時間
					final long currMil = System.currentTimeMillis();
					// 取經過了幾毫秒
					final long diffMil = currMil - mPrevMil;
					// 取上次記得的速度
					final double prevSpeed = mLastSignal.getDouble("KMHR");

					// 超過規定時間未有 onLocationChanged 且上次速度不是 0
					if ((diffMil >= ZEROIZE_MIL) && (prevSpeed > 0)) {
						// This changes the Bundle in place, and then records it again so the kept
						// signal for its type shows 0 km/h.
						mLastSignal.putDouble("KMHR", 0);
						record(mLastSignal);
						// 進入此歸零狀態後，把起始時間改為現在
						mPrevMil = currMil;
					}
				}
			} catch (NullPointerException npe) {
				FeedbackDb.e(TAG, npe);
			}
		}
	};

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
