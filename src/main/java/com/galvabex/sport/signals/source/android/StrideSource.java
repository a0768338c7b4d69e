/*
 * Counts steps from accelerometer samples and reports cadence. Each sample's magnitude minus G is
 * a deviation that only counts beyond ±0.8. A step is counted when that deviation turns from
 * negative to positive compared with the last deviation that counted. Each step records a stride
 * signal with steps per minute, taken from the (count, time) pairs of the last 5 s, and the total
 * count. reset clears the count and history but not mPrevLacc.
 */
package com.galvabex.sport.signals.source.android;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;

import com.galvabex.sport.signals.SignalBuilder;
import com.galvabex.sport.signals.source.AbstractSensorSource;

import java.util.ArrayList;
import java.util.List;

public class StrideSource extends AbstractSensorSource {
	// 地球表面的標準加速度
	private static final float G = 9.8f;
	// 超過此加速度(包含負向所以取絕對值)才算數
	private static final float ACCEL_THRESHOLD = 0.8f;
	// 多少毫秒內的步數資料要留在陣列中
	private static final long CADENCE_RANGE = 5000;
	
	// 過去 CADENCE_RANGE 時間內的步數資料
	List<Integer> mStrideHistory = new ArrayList<>();
	// 對應 mStrideHistory 的紀錄時間(毫秒)
	List<Long> mTimeHistory = new ArrayList<>();
	// 用來觀察加速度向量是否變號
	private float mPrevLacc = 0;
	private int mStrideCount = 0;

	public StrideSource() {
		super(Sensor.TYPE_ACCELEROMETER, 50);
	}

	@Override
	protected void onSensorNotFound() {}

	@Override
	public void reset() {
		mStrideCount = 0;
		mStrideHistory.clear();
		mTimeHistory.clear();
	}
	
	@Override
	protected void onSensorSampled(SensorEvent se) {
		// 取得三軸加速度向量
		float ax = se.values[0];
		float ay = se.values[1];
		float az = se.values[2];

		// 計算整體加速度
		float am = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		// 扣除重力後的加速度
		float lacc = am - G;
		// 小於門檻值就忽略
		if (Math.abs(lacc) > ACCEL_THRESHOLD) {
			// 加速度由負轉正時才算 stride
			if (lacc * mPrevLacc < 0 && lacc > 0) {
				// stride 計數
				mStrideCount++;
				// 取目前毫秒
				long now = System.currentTimeMillis();

				// 把 (步數,時間) 成對記錄
				mStrideHistory.add(mStrideCount);
				mTimeHistory.add(now);

				// 掃瞄以檢查時間序列上有沒有過時的資料
				while ((mTimeHistory.size() > 0)
						&& (now - mTimeHistory.get(0)) > CADENCE_RANGE) {
					// 剔除過時資料
					mStrideHistory.remove(0);
					mTimeHistory.remove(0);
				}

				int spm = 0;
				// At least two entries are needed. For example, counts 10 through 15 spread over 4
				// s give ds = 5 and dt = 4, so spm = 75.
				if (mStrideHistory.size() > 1) {
					// 計算此期間有幾個 stride
					long ds = mStrideCount - mStrideHistory.get(0);
					// 計算此期間的長度(秒)
					float dt = (now - mTimeHistory.get(0)) / 1000f;
					// 換算成每分鐘步數
					spm = (int) (ds * 60 / dt);
				}

				// 送出紀錄
				Bundle signal = SignalBuilder.buildStride(spm, mStrideCount);
				record(signal);
			}	

			mPrevLacc = lacc;
		}
	}
}
