// Stand-in for the ANT+ Android SDK (see README): no ANT radio or plugin service is driven here.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Access to one ANT+ sensor. The sensors in range are the ones put there by putInRange; a granted
 * pcc keeps the receivers that were subscribed on it, and receiver() hands them to whoever plays
 * the sensor.
 */
public abstract class AntPluginPcc {
    private static final String PLUGINS_PACKAGE = "com.dsi.ant.plugins.antplus";
    /** How long a search for a sensor that is not in range lasts before SEARCH_TIMEOUT. */
    public static final long SEARCH_MILLIS = 30000;

    static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Map<Integer, DeviceType> sTypes = new LinkedHashMap<>();
    private static final Map<Integer, Integer> sRssi = new HashMap<>();
    private static final List<AntPluginPcc> sGranted = new ArrayList<>();

    private int mDeviceNumber;
    private final List<Object> mReceivers = new ArrayList<>();

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public interface IPluginAccessResultReceiver<T> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    /** Puts a sensor of this type and device number in range, heard with this RSSI. */
    public static void putInRange(DeviceType type, int deviceNumber, int rssi) {
        // Exists only in this stub and has no counterpart in the ANT+ SDK: sensors are in range
        // because they are put in this static map, not found over the radio.
        sTypes.put(deviceNumber, type);
        sRssi.put(deviceNumber, rssi);
    }

    /** Takes every sensor out of range and forgets the granted pccs. */
    public static void clearRange() {
        sTypes.clear();
        sRssi.clear();
        sGranted.clear();
    }

    /** Device number to type of the sensors in range, in the order they were put there. */
    public static Map<Integer, DeviceType> sensorsInRange() {
        return sTypes;
    }

    public static int rssiOf(int deviceNumber) {
        return sRssi.get(deviceNumber);
    }

    /** The newest pcc of this class granted for the device number and not released, or null. */
    public static <T extends AntPluginPcc> T granted(Class<T> klass, int deviceNumber) {
        for (int i = sGranted.size() - 1; i >= 0; i--) {
            AntPluginPcc pcc = sGranted.get(i);
            if (klass.isInstance(pcc) && pcc.mDeviceNumber == deviceNumber) {
                return klass.cast(pcc);
            }
        }
        return null;
    }

    /** The receiver of this type that was subscribed on this pcc, or null. */
    public <R> R receiver(Class<R> type) {
        // receiver() and granted() exist only in this stub, so a test can reach the pccs and
        // receivers the app set up; the ANT+ SDK offers neither.
        for (Object r : mReceivers) {
            if (type.isInstance(r)) {
                return type.cast(r);
            }
        }
        return null;
    }

    protected void subscribe(Object receiver) {
        // Receivers are only appended, so a later subscription of the same type does not replace
        // the first, and null is stored rather than unsubscribing as in the ANT+ SDK.
        mReceivers.add(receiver);
    }

    public int getAntDeviceNumber() {
        return mDeviceNumber;
    }

    public static int getInstalledPluginsVersionNumber(Context context) {
        PackageInfo info = getPluginsInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getInstalledPluginsVersionString(Context context) {
        PackageInfo info = getPluginsInfo(context);
        return info == null ? null : info.versionName;
    }

    private static PackageInfo getPluginsInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(PLUGINS_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Answers on the main looper: SUCCESS with the pcc when a sensor of the type and number is in
     * range, else SEARCH_TIMEOUT with a null pcc once the search time is over.
     */
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess(
            final T pcc, final DeviceType type, final int deviceNumber,
            final IPluginAccessResultReceiver<T> resultReceiver,
            final IDeviceStateChangeReceiver stateReceiver) {
        ((AntPluginPcc) pcc).mDeviceNumber = deviceNumber;
        final PccReleaseHandle<T> handle = new PccReleaseHandle<T>(resultReceiver, stateReceiver);
        // The ANT+ SDK binds to its plugin service and searches over the radio; here only the
        // static range map is read, so access depends on an earlier putInRange alone.
        if (sTypes.get(deviceNumber) == type) {
            handle.answer(new Runnable() {
                @Override
                public void run() {
                    handle.grant(pcc);
                    sGranted.add(pcc);
                    resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
                }
            }, 0);
        } else {
            handle.answer(new Runnable() {
                @Override
                public void run() {
                    handle.grant(null);
                    resultReceiver.onResultReceived(null, RequestAccessResult.SEARCH_TIMEOUT, DeviceState.DEAD);
                }
            }, SEARCH_MILLIS);
        }
        return handle;
    }

    void release() {
        sGranted.remove(this);
        mReceivers.clear();
    }
}
