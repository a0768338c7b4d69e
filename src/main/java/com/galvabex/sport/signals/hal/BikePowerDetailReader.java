/*
 * Handles one bike power sensor's access request in the same way as the cadence reader: on a
 * granted connection it keeps the Pcc and subscribes to battery and manufacturer-identification
 * events. Each event is reduced to a manufacturer name or battery level through DefinedValues and
 * forwarded with the sensor's ANT device number, and device-state changes are ignored.
 */
package com.galvabex.sport.signals.hal;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

class BikePowerDetailReader implements
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>,
    AntPluginPcc.IDeviceStateChangeReceiver,
    AntPlusCommonPcc.IBatteryStatusReceiver,
    AntPlusCommonPcc.IManufacturerIdentificationReceiver {
    
    AntPlusBikePowerPcc mPcc;
    AntPlusDetailReceiver mDetailReceiver;

    public BikePowerDetailReader(AntPlusDetailReceiver detailReceiver) {
        mDetailReceiver = detailReceiver;
    }
    @Override
    public void onResultReceived(AntPlusBikePowerPcc pcc, RequestAccessResult result,
        DeviceState initialState) {
        // pcc is null when access is refused; then no events are subscribed and mPcc stays unset.
        if (pcc != null) {
            mPcc = pcc;
            mPcc.subscribeBatteryStatusEvent(this);
            mPcc.subscribeManufacturerIdentificationEvent(this);
        }
    }
    @Override
    public void onDeviceStateChange(DeviceState newDeviceState) {
    }
    @Override
    public void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags,
        long cumulativeOperatingTime, BigDecimal batteryVoltage, BatteryStatus batteryStatus,
        int cumulativeOperatingTimeResolution, int numberOfBatteries, int batteryIdentifier) {
        // Only the battery status feeds the level; voltage, operating time and the battery count
        // and identifier are ignored.
        int level = DefinedValues.getAntPlusBatteryLevel(batteryStatus);
        mDetailReceiver.onGetBatteryLevel(mPcc.getAntDeviceNumber(), level);
    }
    @Override
    public void onNewManufacturerIdentification(long estTimestamp,
        EnumSet<EventFlag> eventFlags, int hardwareRevision, int manufacturerID,
        int modelNumber) {
        // Hardware revision and model number are not forwarded.
        mDetailReceiver.onGetManufacturer(
                mPcc.getAntDeviceNumber(),
                DefinedValues.getAntPlusManufacturer(manufacturerID, ""));
    }
}
