// Stand-in for the ANT+ Android SDK (see README): no ANT radio or plugin service is driven here.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;

import java.util.EnumSet;
import java.util.Map;

/**
 * A search for sensors of the given types: on the main looper it reports its start, then each
 * sensor in range of those types with its RSSI. close() ends it.
 */
public class MultiDeviceSearch {
    private static int sNextResultId = 1;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mSearch;

    public enum RssiSupport {
        AVAILABLE, UNAVAILABLE
    }

    public interface SearchCallbacks {
        void onSearchStarted(RssiSupport supportsRssi);

        void onDeviceFound(MultiDeviceSearchResult result);

        void onSearchStopped(RequestAccessResult reason);
    }

    public interface RssiCallback {
        void onRssiUpdate(int resultId, int rssi);
    }

    public MultiDeviceSearch(Context context, final EnumSet<DeviceType> deviceTypes,
                             final SearchCallbacks callbacks, final RssiCallback rssiCallback) {
        mSearch = new Runnable() {
            @Override
            public void run() {
                // Unlike the ANT+ SDK's radio search, this reports one pass only, always with RSSI
                // available, listing the matching sensors from AntPluginPcc's static range; the
                // context is ignored.
                callbacks.onSearchStarted(RssiSupport.AVAILABLE);
                for (Map.Entry<Integer, DeviceType> sensor : AntPluginPcc.sensorsInRange().entrySet()) {
                    if (!deviceTypes.contains(sensor.getValue())) continue;
                    MultiDeviceSearchResult result =
                            new MultiDeviceSearchResult(sNextResultId++, sensor.getKey(), sensor.getValue());
                    callbacks.onDeviceFound(result);
                    rssiCallback.onRssiUpdate(result.resultID, AntPluginPcc.rssiOf(sensor.getKey()));
                }
            }
        };
        mHandler.post(mSearch);
    }

    public void close() {
        mHandler.removeCallbacks(mSearch);
    }
}
