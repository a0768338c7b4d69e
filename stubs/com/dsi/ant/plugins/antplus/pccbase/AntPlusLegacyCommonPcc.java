// Stand-in for the ANT+ Android SDK (see README): no ANT radio or plugin service is driven here.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/**
 * Both subscribe methods pass their receiver straight to the inherited subscribe, which alone
 * governs delivery.
 */
public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {
    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                        int manufacturerID, int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                  int hardwareVersion, int softwareVersion, int modelNumber);
    }

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
        subscribe(receiver);
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        subscribe(receiver);
    }
}
