// Stand-in for the ANT+ Android SDK (see README): no ANT radio or plugin service is driven here.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc {
    public interface IRawCadenceDataReceiver {
        void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                 BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(
            Context context, int antDeviceNumber, int searchProximityThreshold,
            boolean isSpdCadCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // Context, searchProximityThreshold and isSpdCadCombinedSensor are ignored here, unlike in
        // the ANT+ SDK.
        return requestAccess(new AntPlusBikeCadencePcc(), DeviceType.BIKE_SPDCAD,
                antDeviceNumber, resultReceiver, stateReceiver);
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
        subscribe(receiver);
    }
}
