// Stand-in for the ANT+ Android SDK (see README): no ANT radio or plugin service is driven here.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Both subscribe methods pass their receiver unchanged to the inherited subscribe, so event
 * delivery rests entirely on that method.
 */
public abstract class AntPlusCommonPcc extends AntPluginPcc {
    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                long cumulativeOperatingTime, BigDecimal batteryVoltage,
                                BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution,
                                int numberOfBatteries, int batteryIdentifier);
    }

    public interface IManufacturerIdentificationReceiver {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                             int hardwareRevision, int manufacturerID, int modelNumber);
    }

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        subscribe(receiver);
    }

    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {
        subscribe(receiver);
    }
}
