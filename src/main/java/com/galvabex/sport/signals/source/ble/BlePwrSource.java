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

/**
 * 功率計感應資料接收器, 是 {@link AbstractBleSource} 的子類別
 *
 */
public class BlePwrSource extends AbstractBleSource {
	
	private static final String TAG = "BlePwrSource";

	/**
	 * 建構功率計
	 * 
	 * @param btAddr 設備藍牙位址
	 */
	public BlePwrSource(String btAddr) {
		super(btAddr, BleUUID.SVC_PWR);
	}

	@Override
	protected void enableNotification(BleController bleCtrl) {
		bleCtrl.requestAccess(BleAccess.PWR_ENABLE_NOTIFICATION);
	}

	@Override
	protected void disableNotification(BleController bleCtrl) {
		bleCtrl.requestAccess(BleAccess.PWR_DISABLE_NOTIFICATION);
	}

	@Override
	protected List<Bundle> parseNotification(UUID chrUUID, ByteBuffer buf) {
		List<Bundle> signals = null;
		// Every characteristic other than the measurement is parsed as vector data.
		if (chrUUID.equals(BleUUID.CHR_PWR_MEASUREMENT)) {
			signals = parseMeasurementData(buf);
		}
		else {
			signals = parseVectorData(buf);
		}	
		return signals;
	}
	
	/*
	 * 解析 "Cycling Power Measurement" 特徵資料
	 */
	private List<Bundle> parseMeasurementData(ByteBuffer buf) {
		// 解析 flag 位元
		int flags = Utils.getUINT16(buf);
		String flagsText = String.format("功率訊號的 flags: %s", Utils.flags16ToText(flags));
		FeedbackDb.d(TAG, flagsText);
		
		boolean PPBP 	= (flags & 0x01) 		!= 0;	// Pedal Power Balance Present
		// The shift binds before &, so this tests bit 2 (value 4).
		boolean ATP 	= (flags & 0x01 << 2) 	!= 0;	// Accumulated Torque Present
		
		List<Bundle> signals = new ArrayList<Bundle>();

		// 1) Instantaneous Power (mandatory)
		short pwr = buf.getShort();
		signals.add(SignalBuilder.buildPower(pwr));
		
		// 2) Pedal Power Balance (Optional)
		float ppb = PPBP ? Utils.getUINT8(buf) * 0.5f : 0; // 多了這行, field 順序耐人尋味 

		// 3) Accumulated Torque (Optional)
		float at = ATP ? Utils.getUINT16(buf) * (1f/32) : 0;
		signals.add(SignalBuilder.buildTorque(at));

		return signals;
	}

	/*
	 * 解析 "Cycling Power Vector" 特徵資料
	 */
	private List<Bundle> parseVectorData(ByteBuffer buf) {
		// UINT8: 解釋 Instantaneous Measurement Direction 和其他 4 個欄位是否存在
		short flags = Utils.getUINT8(buf);
		boolean CRDP	= (flags & 0x01) 		!= 0;	// Crank Revolution Data Present
		boolean FCMAP 	= (flags & 0x01 << 1) 	!= 0;	// First Crank Measurement Angle Present
		boolean IFMAP 	= (flags & 0x01 << 2) 	!= 0;	// Instantaneous Force Magnitude Array Present
		boolean ITMAP 	= (flags & 0x01 << 3) 	!= 0;	// Instantaneous Torque Magnitude Array Present
		// Bits 4 and 5 give a value from 0 to 3.
		byte IMD 		= (byte)((flags & (0x01 << 4 | 0x01 << 5)) >> 4);	// Instantaneous Measurement Direction

		// UINT16 x2: Crank Revolution Data
		if (CRDP) {
			// Read only to advance the buffer past these fields.
			@SuppressWarnings("unused")
			int cumulativeCrankRev = Utils.getUINT16(buf);
			@SuppressWarnings("unused")
			int lastCrankEventTime = Utils.getUINT16(buf);
		}
		
		// UINT16: First Crank Measurement Angle
		int fcma = FCMAP ? Utils.getUINT16(buf) : 0;

		// Instantaneous Force Magnitude Array
		short ifma = 0;
		if (IFMAP) {
			ifma = buf.getShort();
		}

		// Instantaneous Torque Magnitude Array
		short itma = 0;
		if (ITMAP) {
			itma = buf.getShort();
		}
		
		// Vector data yields no signals; its fields are only consumed.
		List<Bundle> emptySignals = new ArrayList<Bundle>();
		return emptySignals;
	}

	@Override
	protected List<Bundle> zeroize() {
		List<Bundle> zeroSignals = new ArrayList<Bundle>();
		zeroSignals.add(SignalBuilder.buildPower(0));
		return zeroSignals;
	}
	
}
