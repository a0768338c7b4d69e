package com.galvabex.sport.signals.source;

import android.app.Service;

import com.galvabex.sport.signals.recorder.ISignalRecorder;

/**
 * A signal provider with an on/off lifecycle. Recorders added to it receive each refreshed sample
 * and each lifecycle notice.
 */
public interface ISignalSource {
	void turnOn(Service c);
	void turnOff();
	void reset();
	
	/**
	 * refresh the source.
	 * <br>after every refresh action, the registered recorders will receive the lasted data.
	 * <br><br>zh-tw: 更新來源
	 * <br>當收到refresh的動作後，會通知所有註冊進來的recorders記錄當前的資料.
	 * 
	 */
	void refresh();

	/**
	 * add the recorder into the source.
	 * all recorders will receive the signal in the source.
	 * <br><br>注册recorder.
	 * <br>所有註冊進來的recorder都會收到來源所回傳的資訊.
	 * 
	 * @param recorder
	 */
	void addRecorder(ISignalRecorder recorder);
}
