// Stand-in for the ANT+ Android SDK (see README): no ANT radio or plugin service is driven here.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeSpeedDistancePcc extends AntPlusBikeSpdCadCommonPcc {
    public interface IRawSpeedAndDistanceDataReceiver {
        void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                          BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(
            Context context, int antDeviceNumber, int searchProximityThreshold,
            boolean isSpdCadCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // Context, searchProximityThreshold and isSpdCadCombinedSensor are ignored here, unlike in
        // the ANT+ SDK.
        return requestAccess(new AntPlusBikeSpeedDistancePcc(), DeviceType.BIKE_SPDCAD,
                antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
        subscribe(receiver);
    }
}
