/*
 * Base for Bluetooth LE sensors. processTurnOn resolves the device by address and builds a
 * BleController around one shared callback object, and the source reports itself on only when that
 * callback's onReady fires. Subclasses supply notification enabling and disabling, packet parsing
 * and zero signals. Each notification is wrapped little-endian and parsed, and every returned
 * bundle is recorded; a lost connection records the zeroize bundles instead. processTurnOff asks
 * the controller to close, which leads to disableNotification and then triggerTurnOff.
 */
package com.galvabex.sport.signals.source.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;

import com.galvabex.sport.signals.FeedbackDb;
import com.galvabex.sport.signals.SignalBuilder;
import com.galvabex.sport.signals.hal.BleController;
import com.galvabex.sport.signals.hal.BleReceiver;
import com.galvabex.sport.signals.hal.BleUUID;
import com.galvabex.sport.signals.hal.DeviceInfo;
import com.galvabex.sport.signals.source.AbstractSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

/**
 * 調用 BLE 的來源抽象類別
 *
 */
@SuppressLint({"NewApi", "DefaultLocale"})
public abstract class AbstractBleSource extends AbstractSource {
	
	private static final String TAG = "AbstractBleSource";

	private BleController mBleController;
	private String mBtAddr;
	private UUID mBleService;
	// Static, so the manager is fetched once and shared by all BLE sources, and the scan for
	// leftover GATT connections below runs only on that first fetch.
	private static BluetoothManager mBtMgr = null; // 負責管理藍牙的對象, 是單例
	private BleReceiver mBleSensorReader;

	/**
	 * 子類別建構時必須提供 BLE 連接的 UUID
	 * 
	 * @param btAddr 設備的藍牙位址
	 * @param bleService 服務的 UUID
	 */
	public AbstractBleSource(String btAddr, UUID bleService) {
		mBtAddr = btAddr;
		mBleService = bleService;
		
		mIsSyncSensor = false; // 非同步感應器
		
		// The receiver must exist before processTurnOn hands it to the controller.
		initBleSensorReader();
	}
	
	private BluetoothDevice getDevice() {
		if (mBtMgr == null) {
			// Needs mService, so getDevice may run only after the service has been set, as it is
			// by the time processTurnOn runs.
			mBtMgr = (BluetoothManager)mService.getSystemService(Context.BLUETOOTH_SERVICE);
			List<BluetoothDevice> devices = mBtMgr.getConnectedDevices(BluetoothProfile.GATT);
			if (devices.size() > 0) {
				for (BluetoothDevice d : devices) {
					String msg =  String.format("發現殘留連線: %s %s (type=%d)", d.getName(), d.getAddress(), d.getType());
					FeedbackDb.w(TAG, msg);
				}
			}
		}
		
		BluetoothAdapter btAdapter = mBtMgr.getAdapter(); 
		return btAdapter.getRemoteDevice(mBtAddr);
	}
	
	@Override
	protected boolean processTurnOn() {
		BluetoothDevice btDevice = getDevice();
		
		mBleController = new BleController(mService, btDevice, mBleSensorReader);
		
		// mBleSensorReader.onReady() 會呼叫 AbstractSource.triggerTurnOn()
		return true;
	}

	@Override
	protected boolean processTurnOff() {
		// Requires an earlier processTurnOn, since mBleController is assigned only there.
		mBleController.requestClose(); // 會觸發 mBleSensorReader.onBeforeClose()
		return true;
	}

	/** 子類別贊助將需要的的資料、GATT 訊息啟動監控動作 (Notification) */
	protected abstract void enableNotification(BleController bleCtrl);

	/** 子類別贊助將資料、GATT 訊息停止監控動作 (Notification) */
	protected abstract void disableNotification(BleController bleCtrl);
	
	/**
	 * 子類別贊助負責解析感應資料
	 * 
	 * @param chrUUID 由哪個特徵傳來
	 * @param buf 負值資料的緩衝區
	 * @return 回傳解析後的訊號資料
	 */
	protected abstract List<Bundle> parseNotification(UUID chrUUID, ByteBuffer buf);
	
	/**
	 * 子類別贊助負責歸零的工作
	 * 
	 * @return 回傳歸零訊號
	 */
	protected abstract List<Bundle> zeroize();

	private void initBleSensorReader() {
		mBleSensorReader = new BleReceiver() {
			
			BleController mBleCtrl = null;
			
			@Override
			public void onReady(BleController bleCtrl) {
				// The controller is kept so that onBeforeClose disables notifications on the same
				// controller that enabled them.
				mBleCtrl = bleCtrl;
				enableNotification(mBleCtrl);
				triggerTurnOn(); // 開啟感應器
			}

			@Override
			public void onNotify(UUID charUUID, byte[] data) {
				// Byte order is set once here, so every subclass parser reads multi-byte fields
				// little-endian.
				ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				List<Bundle> signals = parseNotification(charUUID, buf);
				for (Bundle b : signals) {
					record(b);
				}
			}
			
			@Override
			public void onMissingConnection() {
				List<Bundle> zeroSignals = zeroize();
				for (Bundle b : zeroSignals) {
					record(b);
				}
			}

			@Override
			public void onBeforeClose() {
				disableNotification(mBleCtrl);
			}
			
			@Override
			public void onServiceUnavailable() {
				// The error signal carries this source's address and the device type looked up
				// from its service UUID.
				DeviceInfo.Type devType = BleUUID.getDeviceType(mBleService);
				record( SignalBuilder.buildSensorError(mBtAddr, devType) );
			}

			@Override
			public void onClose() {
				triggerTurnOff(); // 關閉感應器
			}
		};		
	}
	
}
