/*
 * Connects to an ANT+ bike power sensor and turns each calculated power and torque reading into a
 * signal bundle that it records. requestPcc starts the access request with this object as the
 * result receiver. When access succeeds, onResultReceived subscribes both receivers. releasePcc
 * closes the handle that requestPcc obtained.
 */
package com.galvabex.sport.signals.source.antplus;

import android.os.Bundle;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.galvabex.sport.signals.SignalBuilder;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusPwrSource extends AbstractAntPlusSource implements AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> {
	/**
	 * Stays null until requestPcc runs, which is why releasePcc checks it before closing.
	 */
	PccReleaseHandle<AntPlusBikePowerPcc> rhPower;

	public AntPlusPwrSource(String id) {
		super(id);
	}

	@Override
	public void requestPcc() {
		rhPower = AntPlusBikePowerPcc.requestAccess(mService, mDeviceId, PROXIMITY_THRESHOLD, this, mStateChangeReceiver);
	}

	@Override
	public void releasePcc() {
		if (rhPower != null) {
			rhPower.close();
		}	
	}

	@Override
	public void onResultReceived(AntPlusBikePowerPcc pwrPcc, RequestAccessResult result, DeviceState state) {
        // The scan result is passed on for every outcome, but the two event subscriptions are made
        // only on SUCCESS.
        processScanResult(result);
        if (result == RequestAccessResult.SUCCESS) {
        	pwrPcc.subscribeCalculatedPowerEvent(mPowerReceiver);
        	pwrPcc.subscribeCalculatedTorqueEvent(mTorqueReceiver);
        }		
	}
	
	private AntPlusBikePowerPcc.ICalculatedPowerReceiver mPowerReceiver = new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {
		@Override
		public void onNewCalculatedPower(long startMil, EnumSet<EventFlag> flags, AntPlusBikePowerPcc.DataSource src, BigDecimal power) {
			// The BigDecimal is converted to a double, so values with more digits than a double
			// holds are rounded.
			Bundle signal = SignalBuilder.buildPower(power.doubleValue());
			record(signal);
		}
	};
	
	private AntPlusBikePowerPcc.ICalculatedTorqueReceiver mTorqueReceiver = new AntPlusBikePowerPcc.ICalculatedTorqueReceiver() {
		@Override
		public void onNewCalculatedTorque(long startMil, EnumSet<EventFlag> flags, AntPlusBikePowerPcc.DataSource src, BigDecimal torque) {
			// Follows the same path as power, except that it builds a torque signal.
			Bundle signal = SignalBuilder.buildTorque(torque.doubleValue());
			record(signal);
		}
	};
}
