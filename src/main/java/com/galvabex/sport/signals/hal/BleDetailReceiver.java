/*
 * Reads a device's identity and battery characteristics through a BleController, then closes the
 * connection and hands the results to the subclass. onReady queues the common reads. When the
 * appearance arrives, onRead adds the location and feature reads for heart-rate, power or cadence
 * devices and moves mLastChr to the characteristic that is read last. When that characteristic is
 * read, or found missing, toDeviceInfo logs everything, closes the controller, fills the
 * DeviceInfo and calls onReadDetail.
 */
package com.galvabex.sport.signals.hal;

import android.annotation.SuppressLint;
import android.util.Log;

import com.galvabex.sport.signals.FeedbackDb;
import com.galvabex.sport.signals.Utils;

import java.util.UUID;

public abstract class BleDetailReceiver extends BleReceiver {
	
	private static final String TAG = "BleDetailReceiver";
	
	/**
	 * Set in onReady; toDeviceInfo relies on it to close the connection.
	 */
	protected BleController mBleCtrl;

	protected String mName = "(N/A)";
	
	protected int mAppearence = 0x0000;
	
	protected String mSerialNumber = "(N/A)";
	
	protected String mFirmwareRev = "(N/A)";
	
	protected String mHardwareRev = "(N/A)";
	
	protected String mSoftwareRev = "(N/A)";
	
	protected String mManufacturer = "(N/A)";
	
	/**
	 * -1 until a battery read succeeds.
	 */
	protected int mBatteryLevel = -1;
	
	protected String mBodyLocation = "";
	
	protected String mSetupLocation = "";
	
	protected int mCscFeature = 0;
	
	protected long mPwrFeature = 0;
	
	/**
	 * The characteristic whose read, or denial, ends the session. Battery is the default because
	 * BATTERY is the last access queued in onReady.
	 */
	protected int mLastChr = BleUUID.CHR16_BATTERY_LEVEL;

	private DeviceInfo mDevInfo;
	
	public BleDetailReceiver(DeviceInfo devInfo) {
		mDevInfo = devInfo;
	}
	
	@Override
	public void onReady(BleController bleCtrl) {
		mBleCtrl = bleCtrl;
		
		// The controller runs these in order, so the appearance is known before the battery read
		// and the type-specific reads can be queued after it.
		mBleCtrl.requestAccess(BleAccess.NAME);
		mBleCtrl.requestAccess(BleAccess.APPEARANCE);
		
		mBleCtrl.requestAccess(BleAccess.SERIAL_NUM);
		mBleCtrl.requestAccess(BleAccess.FIRMWARE_REV);
		mBleCtrl.requestAccess(BleAccess.HARDWARE_REV);
		mBleCtrl.requestAccess(BleAccess.SOFTWARE_REV);
		mBleCtrl.requestAccess(BleAccess.MANUFACTURER);
		
		mBleCtrl.requestAccess(BleAccess.BATTERY);
	}
	
	@Override
	public void onRead(UUID chrUUID, byte[] value) {
		int uuid16 = BleUUID.toUUID16(chrUUID);
		switch (uuid16) {
		case BleUUID.CHR16_DEVICE_NAME:
			// Decoded with the platform default charset, like the other string characteristics.
			mName = new String(value);
			break;
		case BleUUID.CHR16_APPEARANCE:
			mAppearence = Utils.getUINT16(Utils.bytesToBuffer(value));
			break;
		case BleUUID.CHR16_BATTERY_LEVEL:
			mBatteryLevel = value[0];
			break;
		case BleUUID.CHR16_SERIAL_NUM:
			mSerialNumber = new String(value);
			break;
		case BleUUID.CHR16_FIRMWARE_REV:
			mFirmwareRev = new String(value);
			break;
		case BleUUID.CHR16_HARDWARE_REV:
			mHardwareRev = new String(value);
			break;
		case BleUUID.CHR16_SOFTWARE_REV:
			mSoftwareRev = new String(value);
			break;
		case BleUUID.CHR16_MANUFACRURER:
			mManufacturer = new String(value);
			break;
		case BleUUID.CHR16_HRM_LOCATION:
			mBodyLocation = DefinedValues.getBleBodyLocation(value[0]);
			break;
		case BleUUID.CHR16_CSC_FEATURE:
			mCscFeature = Utils.getUINT16(Utils.bytesToBuffer(value));
			break;
		case BleUUID.CHR16_SENSOR_LOCATION:
			mSetupLocation = DefinedValues.getBleSetupLocation(value[0]);
			break;
		case BleUUID.CHR16_PWR_FEATURE:
			mPwrFeature = Utils.getUINT32(Utils.bytesToBuffer(value));
			break;
		}
		
		// Example: an HRM appearance arrives while serial through battery are still queued.
		// HRM_BODY_LOCATION is appended after BATTERY and becomes mLastChr, so the session ends on
		// the location read. Any other appearance keeps battery as last.
		if (uuid16 == BleUUID.CHR16_APPEARANCE) {
			switch (mAppearence) {
			case DefinedValues.BLE_APPEARANCE_HRM:
				mLastChr = BleUUID.CHR16_HRM_LOCATION;
				mBleCtrl.requestAccess(BleAccess.HRM_BODY_LOCATION);
				break;
			case DefinedValues.BLE_APPEARANCE_PWR:
				// Power and cadence devices both finish on the sensor location, which is queued
				// after the feature read.
				mLastChr = BleUUID.CHR16_SENSOR_LOCATION;
				mBleCtrl.requestAccess(BleAccess.PWR_SENSOR_FEATURE);
				mBleCtrl.requestAccess(BleAccess.PWR_SENSOR_LOCATION);
				break;
			case DefinedValues.BLE_APPEARANCE_CSC:
				mLastChr = BleUUID.CHR16_SENSOR_LOCATION;
				mBleCtrl.requestAccess(BleAccess.CSC_SENSOR_FEATURE);
				mBleCtrl.requestAccess(BleAccess.CSC_SENSOR_LOCATION);
				break;
			}
		}
		
		// A failed read never reaches onRead, so if the last characteristic fails, toDeviceInfo is
		// not called.
		if (uuid16 == mLastChr) {
			toDeviceInfo();
		}
	}
	
	@Override
	public void onAccessDeny(BleAccess access) {
		int uuid16 = BleUUID.toUUID16(access.getChrUUID());
		
		// A missing last characteristic still ends the session with the data gathered so far.
		if (uuid16 == mLastChr) {
			toDeviceInfo();
		}
	}

	@SuppressLint("DefaultLocale")
	private void toDeviceInfo() {
		Log.d(TAG, "裝置資訊:");
		Log.d(TAG, String.format("裝置名稱: %s", mName));
		Log.d(TAG, String.format("外觀代碼: %d", mAppearence));
		Log.d(TAG, String.format("    序號: %s", mSerialNumber));
		Log.d(TAG, String.format("韌體版本: %s", mFirmwareRev));
		Log.d(TAG, String.format("硬體版本: %s", mHardwareRev));
		Log.d(TAG, String.format("軟體版本: %s", mSoftwareRev));
		Log.d(TAG, String.format("  製造商: %s", mManufacturer));
		Log.d(TAG, String.format("    電量: %d", mBatteryLevel));
		switch (mAppearence) {
		case DefinedValues.BLE_APPEARANCE_HRM:
			Log.d(TAG, String.format("穿戴位置: %s", mBodyLocation));
			break;
		case DefinedValues.BLE_APPEARANCE_PWR:
			Log.d(TAG, String.format("安裝位置: %s", mSetupLocation));
			Log.d(TAG, String.format("功率特徵: %d", mPwrFeature));
			break;
		case DefinedValues.BLE_APPEARANCE_CSC:
			Log.d(TAG, String.format("安裝位置: %s", mSetupLocation));
			Log.d(TAG, String.format("速度踏頻特徵: %d", mCscFeature));
			break;
		}
		
		// Closing before the result is handed over means onBeforeClose and onClose run before
		// onReadDetail.
		mBleCtrl.requestClose();
		
		// Only these four values go into DeviceInfo; the rest are only logged.
		mDevInfo.setName(mName);
		mDevInfo.setFirmwareVer(mFirmwareRev);
		mDevInfo.setManufacturer(mManufacturer);
		mDevInfo.setBattery(mBatteryLevel);
		
		onReadDetail(mDevInfo);
	}

	@Override
	public void onMissingConnection() {
		// Only logs; the controller reconnects and calls onReady again, which queues every read
		// once more.
		FeedbackDb.e(TAG, "取得感應器詳細資訊期間連線中斷");
	}
	
	public abstract void onReadDetail(DeviceInfo devInfo);

}
