/*
 * Handles one cadence sensor's access request: once the plugin grants access it keeps the
 * connected Pcc and subscribes itself to manufacturer/serial and battery events. Each event is
 * converted through DefinedValues and passed to the detail receiver along with the sensor's ANT
 * device number. Device-state changes are received but ignored.
 */
package com.galvabex.sport.signals.hal;

import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

class BikeCadenceDetailReader implements
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>,
    AntPluginPcc.IDeviceStateChangeReceiver,
    AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver,
    AntPlusBikeSpdCadCommonPcc.IBatteryStatusReceiver {

    private static final String TAG = "BikeCadenceDetailReader";
    AntPlusBikeCadencePcc mPcc;
    AntPlusDetailReceiver mDetailReceiver;

    public BikeCadenceDetailReader(AntPlusDetailReceiver detailReceiver) {
        mDetailReceiver = detailReceiver;
    }
    @Override
    public void onResultReceived(AntPlusBikeCadencePcc pcc, RequestAccessResult result,
        DeviceState initialState) {
        // A null pcc means access was not granted; nothing is subscribed then, so neither event
        // callback fires and mPcc stays unset.
        if (pcc != null) {
            // Stored before subscribing because both event handlers read the device number from
            // mPcc.
            mPcc = pcc;
            Log.d(TAG, "AntPlusBikeCadencePcc connected. " + initialState.name());
            mPcc.subscribeManufacturerAndSerialEvent(this);
            mPcc.subscribeBatteryStatusEvent(this);
        }
    }
    @Override
    public void onDeviceStateChange(DeviceState newDeviceState) {
    }
    @Override
    public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags,
        int manufacturerID, int serialNumber) {
        // Only the manufacturer ID is forwarded; the serial number is dropped.
        mDetailReceiver.onGetManufacturer(
                mPcc.getAntDeviceNumber(),
                DefinedValues.getAntPlusManufacturer(manufacturerID, ""));
    }
    @Override
    public void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags,
        BigDecimal batteryVoltage, BatteryStatus batteryStatus) {
        int level = DefinedValues.getAntPlusBatteryLevel(batteryStatus);
        mDetailReceiver.onGetBatteryLevel(mPcc.getAntDeviceNumber(), level);
    }
}
