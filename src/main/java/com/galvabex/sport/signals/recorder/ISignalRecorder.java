package com.galvabex.sport.signals.recorder;

import android.os.Bundle;

import com.galvabex.sport.signals.source.ISignalSource;

/**
 * Receives samples and lifecycle notices from a source. AbstractSource calls each method once per
 * registered recorder, in the order the recorders were added.
 */
public interface ISignalRecorder {	
	
	/**
	 * will be invoked when refresh the source.
	 * 当来源refresh时，会受到这个call.
	 * 
	 * @param source
	 * @param bundle
	 */
	void onRecord(ISignalSource source, Bundle bundle);
	
	/**
	 * will be invoked when the source on.
	 * 当收到源启动的通知后，会受到这个call.
	 * @param source
	 */
	void onTurnOn(ISignalSource source);
	
	/**
	 * will be invoked when the source OFF
	 * 当收到源关闭的通知后，会受到这个call.
	 * @param source
	 */
	void onTurnOff(ISignalSource source);
	
	/**
	 * will be invoked when failed to turn on the source
	 * 当源启动失败时，会受到这个call.
	 * @param source
	 */
	void onTurnOnFailed(ISignalSource source);
}
