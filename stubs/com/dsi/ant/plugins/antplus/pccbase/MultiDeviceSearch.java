// Stand-in for the ANT+ Android SDK (see README): no ANT radio or plugin service is driven here.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

public class MultiDeviceSearch {
    /** One sensor found by a search, known to the search's callbacks by its resultID. */
    public static class MultiDeviceSearchResult {
        public final int resultID;
        private final int mDeviceNumber;
        private final DeviceType mDeviceType;

        public MultiDeviceSearchResult(int resultID, int deviceNumber, DeviceType deviceType) {
            this.resultID = resultID;
            mDeviceNumber = deviceNumber;
            mDeviceType = deviceType;
        }

        public int getAntDeviceNumber() {
            return mDeviceNumber;
        }

        public DeviceType getAntDeviceType() {
            return mDeviceType;
        }
    }
}
