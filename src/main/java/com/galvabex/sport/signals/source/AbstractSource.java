/*
 * Base class for signal sources, which pass their latest signals to registered recorders and tell
 * them about turn-on, failed turn-on and turn-off. record keeps the newest Bundle for each TYPE
 * and posts a refresh to the main looper. refresh then replays every kept signal to every
 * recorder, so a recorder can receive the same signal again on later refreshes. turnOn and turnOff
 * delegate to the subclass's processTurnOn and processTurnOff and, when mIsSyncSensor is true,
 * notify recorders at once. After a turn-off the recorder list is null, so record, refresh and
 * addRecorder do nothing.
 */
package com.galvabex.sport.signals.source;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.galvabex.sport.signals.recorder.ISignalRecorder;

import java.util.List;
import java.util.Vector;

public abstract class AbstractSource implements ISignalSource {
	/**
	 * A static handler shared by every source; refreshes posted by record therefore run on the
	 * main thread.
	 */
	protected static Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Keyed by signal TYPE; a new signal replaces the previous one of the same type.
	 */
	private SparseArray<Bundle> mLastSignals = new SparseArray<Bundle>();
	
	private static final int STATE_TURNON = 1;
	private static final int STATE_TURNOFF = 2;
	private static final int STATE_TURNONFAILED = 3;
	
	protected Service mService;
	/**
	 * When false, turnOn and turnOff notify no recorders; recorders hear of state changes only if
	 * a subclass calls the protected trigger methods.
	 */
	protected boolean mIsSyncSensor = true;
	protected List<ISignalRecorder> mRecorders;
	
	private Runnable mRefreshTask = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};
	
	public AbstractSource() {
		mRecorders = new Vector<ISignalRecorder>();
	}
	
	@Override
	public void turnOn(Service service) {
		// Ignored when the source is already on or the service is null.
		if ( (mService == null) && (service != null) ) {
			mService = service;
			
			// subclass will know if system successes turn on
			boolean ok = processTurnOn();
			
			if (mIsSyncSensor) { 
				if (ok) {
					triggerTurnOn();
				} else {
					triggerTurnOnFailed();
				}
			}
		}
	}

	@Override
	public void turnOff() {
		if (mService != null) {
			processTurnOff();
			
			if (mIsSyncSensor) {
				triggerTurnOff();
			}
		}
	}

	@Override
	public synchronized void refresh() {
		if ( (mLastSignals == null) || (mRecorders == null) )
			return;
		
		Bundle signal;
		int k;
		
		for (ISignalRecorder recorder : mRecorders) {
			// 例如 "onRecord(this, signals)"
			for (int i = 0; i < mLastSignals.size(); i++) {
				k = mLastSignals.keyAt(i);
				signal = mLastSignals.get(k);
				
				recorder.onRecord(this, signal);
			}
		}
	}
	
	@Override
	public void reset() {}
	
	@Override
	public void addRecorder(ISignalRecorder recorder) {
		if ( (mRecorders != null) && (recorder != null) ) {
			mRecorders.add(recorder);
		}
	}
	
	/* internal use */
	protected synchronized void record(Bundle signal) {
		if (mRecorders == null) return;
		if (signal == null) return;
		
		// 取得記錄
		int type = signal.getInt("TYPE");
		// 取代相同資料型別之記錄
		mLastSignals.put(type, signal);
		
		// 叫主線程刷新
		mHandler.post(mRefreshTask);
	}
	
	protected void record(List<Bundle> signal) {
	}
	
	protected abstract boolean processTurnOn();
	protected abstract boolean processTurnOff();
	
	protected void triggerTurnOn() {
		triggerState(STATE_TURNON);
	}
	protected void triggerTurnOnFailed() {
		triggerState(STATE_TURNONFAILED);
	}
	protected void triggerTurnOff() {
		// Recorders get onTurnOff before the list is cleared; clearing it first would leave nobody
		// to notify.
		triggerState(STATE_TURNOFF);
		
		mRecorders.clear();
		mRecorders = null;
		
		mService = null;
	}
	
	private void triggerState(int state) {
		if ( (mRecorders == null) || (mRecorders.size() == 0) ) 
			return;
		
		for (ISignalRecorder recorder : mRecorders) {
			switch (state) {
			case STATE_TURNON:
				recorder.onTurnOn(this);
				break;
			case STATE_TURNOFF:
				recorder.onTurnOff(this);
				break;
			case STATE_TURNONFAILED:
				recorder.onTurnOnFailed(this);
			}
		}	
	}
}
