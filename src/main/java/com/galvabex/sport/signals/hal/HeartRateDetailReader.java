/*
 * Receives the ANT+ heart-rate plugin access result for one device and, once access is granted,
 * subscribes itself to that device's manufacturer/serial and version/model events. Manufacturer
 * events are turned into a name and forwarded with the ANT device number to the
 * AntPlusDetailReceiver. Device state changes and version/model events are accepted but ignored.
 */
package com.galvabex.sport.signals.hal;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.util.EnumSet;

class HeartRateDetailReader implements AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>,
        AntPluginPcc.IDeviceStateChangeReceiver, AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver,
        AntPlusLegacyCommonPcc.IVersionAndModelReceiver
{
    AntPlusHeartRatePcc mPcc;
    AntPlusDetailReceiver mDetailReceiver;

    public HeartRateDetailReader(AntPlusDetailReceiver detailReceiver)
    {
        mDetailReceiver = detailReceiver;
    }

    @Override
    public void onResultReceived(AntPlusHeartRatePcc pcc, RequestAccessResult result,
            DeviceState deviceState)
    {
        // A failed access request passes a null pcc, in which case nothing is subscribed and the
        // receiver never hears from this device.
        if (pcc != null) {
            mPcc = pcc;
            mPcc.subscribeManufacturerAndSerialEvent(this);
            mPcc.subscribeVersionAndModelEvent(this);
        }
    }

    @Override
    public void onDeviceStateChange(DeviceState newDeviceState)
    {
    }

    @Override
    public void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags,
            int manufacturerId, int serialNumber)
    {
        // mPcc is assigned before the subscription, so it is set whenever this event fires. An
        // unrecognised manufacturer id is forwarded as an empty string.
        mDetailReceiver.onGetManufacturer(mPcc.getAntDeviceNumber(),
                DefinedValues.getAntPlusManufacturer(manufacturerId, ""));
    }

    @Override
    public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVer,
            int softwareVer, int modelNumber)
    {
    }
}
