/*
 * Finds nearby heart-rate, cycling speed/cadence and power sensors over Bluetooth LE and ANT+, and
 * reports each one to one DeviceReceiver as a DeviceInfo. A scan clears the shared mFoundDevices
 * map and starts an LE scan whose callback parses advertised service UUIDs. It then launches an
 * ANT+ multi-device search whose result, RSSI and detail callbacks update the same map. Stopping
 * opens a GATT controller for each BLE device found, to read its details, and tears down the ANT+
 * search. Receiver notifications are posted to the shared handler, and after close() later start
 * and stop calls return at once.
 */
package com.galvabex.sport.signals.hal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import com.dsi.ant.AntService;
import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult;
import com.galvabex.sport.signals.FeedbackDb;
import com.galvabex.sport.signals.Settings;
import com.galvabex.sport.signals.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class DeviceScanner
{
    private static final String TAG = "DeviceScanner";
    private static final boolean ALLOW_BLE = true;
    private static final boolean ALLOW_ANT = true;

    // 輔助程式所需的最低版本碼
    private static final int ANT_RADIO_SERVICE_MIN = 41200;
    // Both minimums are checked with >=, so installed versions of exactly 41200 and 30400 qualify.
    // The constructor and checkDependencies compare against the same two values, so ANT+ counts as
    // available exactly when neither install prompt would fire.
    private static final int ANTPLUS_PLUGINS_MIN = 30400;
    
    private MultiDeviceSearch mAntPlusSearch;
    private AntPlusDetailReader   mAntPlusDetailReader;
    // The ANT+ RSSI callback identifies a device only by its search result id, so this maps that
    // id to the hex device-number key used in mFoundDevices.
    private SparseArray<String> mAntPlusResultId2DevId = new SparseArray<String>();
    // Set only in the constructor, after both helper versions pass; it also decides whether
    // mAntPlusDetailReader exists.
    private boolean   mAntAvailable = false;
    
    // The order matters: onLeScan walks this array without stopping at the first hit, so when a
    // device advertises several of these services the one listed last wins.
    private static final UUID[] BLE_ACCEPTED_SERVICES = new UUID [] {
        BleUUID.SVC_HRM,
        BleUUID.SVC_CSC,
        BleUUID.SVC_PWR
    };
    BluetoothManager mBtMgr;
    private BluetoothAdapter         mBleScanAdapter;
    private BluetoothAdapter.LeScanCallback mBleScanCallback;
    private boolean mBleAvailable = false;

    private DeviceReceiver mReceiver;
    private Handler mHandler;
    // Keyed by BLE MAC address or by the ANT device number as hex, e.g. "1234". It doubles as the
    // duplicate filter for LE scan results and as the lookup for later RSSI and detail updates.
    private Map<String, DeviceInfo> mFoundDevices = new ConcurrentHashMap<String, DeviceInfo>();
    // Only triggerFound checks this flag, so new-device reports stop with the scan while detail
    // and RSSI updates still reach the receiver.
    private boolean mIsScanning = false;
    // Set by close(); once true, startScan and stopScan return immediately, including a stopScan
    // already posted by startScan(int).
    private boolean mClosed = false;
    private Activity mActivity;
    private Settings mSettings;
    
    public DeviceScanner(Activity curActivity)
    {
        // A NullPointerException from any step is logged and swallowed, leaving later fields at
        // their defaults, so callers should check isAvailable() rather than assume the object is
        // fully set up.
        try {
            mHandler  = Utils.getSharedHandler();
            mActivity = curActivity;
            mSettings = new Settings(curActivity);
            mBleAvailable = Utils.hasBleFeature(curActivity);
            mBtMgr = (BluetoothManager) curActivity.getSystemService(Context.BLUETOOTH_SERVICE);
            mBleScanAdapter = mBtMgr.getAdapter();
            initOnBleDevFound();

            // ANT+ is usable only if both helper services are installed at or above the minimum
            // versions. Otherwise mAntPlusDetailReader stays null and every ANT path is skipped.
            int code_antradio = AntService.getVersionCode(mActivity);
            int code_antplus = AntPluginPcc.getInstalledPluginsVersionNumber(mActivity);
            if (code_antradio >= ANT_RADIO_SERVICE_MIN && code_antplus >= ANTPLUS_PLUGINS_MIN) {
                mAntAvailable = true;
                mAntPlusDetailReader = new AntPlusDetailReader(mActivity);
            }
        } catch (NullPointerException npe) {
            FeedbackDb.e(TAG, npe);
        }
    }

    /**
     * 開始搜尋 BLE 感應器裝置及 ANT+ 感應器裝置，
     * 並在指定秒數到達前自動停止搜尋
     * @param seconds 秒數上限
     */
    public void startScan(int seconds)
    {
        // The scan is stopped this many seconds before the caller's limit. For example, seconds =
        // 30 posts stopScan after (30 - 5) * 1000 = 25000 ms. With 5 or less the delay is zero or
        // negative, which Handler treats as no delay.
        final int RESERVED_SECONDS = 5;

        startScan();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, (seconds - RESERVED_SECONDS) * 1000);
    }

    // Every found-device record and ANT result-id mapping is dropped, so devices seen in an
    // earlier scan are reported again as new.
    private void startScan()
    {
        if (mClosed)
            return;

        try {
            mIsScanning = true;
            mFoundDevices.clear();
            mAntPlusResultId2DevId.clear();

            boolean bleScanned = false;
            if (mBleAvailable) {
                if (mBleScanAdapter.isEnabled()) {
                    mBleScanAdapter.startLeScan(mBleScanCallback);
                    bleScanned = true;
                } else {
                    FeedbackDb.w(TAG, "藍牙未開啟");
                }
            }
            if (ALLOW_ANT && mAntAvailable) {
                // When the LE scan was started, the ANT+ search begins 2000 ms later; otherwise it
                // is posted with no delay.
                long delay = bleScanned ? 2000 : 0;
                mHandler.postDelayed(mAntPlusSearchTask, delay);
            }
        } catch (NullPointerException npe) {
            FeedbackDb.e(TAG, npe);
        }
    }

    // A second call while not scanning returns at once, so the delayed stop from startScan(int)
    // and a manual stop do no double teardown.
    private void stopScan()
    {
        if (mClosed)
            return;
        if (!mIsScanning)
            return;

        try {
            mIsScanning = false;
            if (ALLOW_BLE && mBleAvailable) {
                mBleScanAdapter.stopLeScan(mBleScanCallback);
                // Each BLE device found gets its own controller with a detail receiver. Anything
                // it reads is sent through triggerUpdate, which still runs after mIsScanning is
                // cleared.
                for (DeviceInfo devInfo : mFoundDevices.values()) {
                    if (!devInfo.getRadio().equals(DeviceInfo.Radio.BLE))
                        continue;
    
                    BleReceiver bleReceiver = new BleDetailReceiver(devInfo) {
                        @Override
                        public void onReadDetail(DeviceInfo devInfo) {
                            triggerUpdate(devInfo);
                        }
                    };
                    BluetoothDevice bleDev = mBleScanAdapter.getRemoteDevice(devInfo.getId());
                    BleController gattCtrl = new BleController(mActivity, bleDev, bleReceiver);
                    // The controller is handed a 10 * 1000 ms close request, bounding how long
                    // each detail connection is kept.
                    gattCtrl.requestClose(10 * 1000);
                }
            }
            if (ALLOW_ANT && mAntAvailable) {
                // The detail reader is reset 5000 ms after the stop, giving ANT+ detail requests
                // still in flight that long to report.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAntPlusDetailReader.reset();
                    }
                }, 5000);
                // If the delayed search task has not run yet, mAntPlusSearch is still null and the
                // pending task is removed so no search starts. Otherwise the running search is
                // closed and cleared so the next scan creates a new one.
                synchronized (mHandler) {
                    if (mAntPlusSearch == null) {
                        mHandler.removeCallbacks(mAntPlusSearchTask);
                    } else {
                        mAntPlusSearch.close();
                        mAntPlusSearch = null;
                    }
                }
            }
        } catch (NullPointerException npe) {
            FeedbackDb.e(TAG, npe);
        }
    }

    /**
     * 釋放 DeviceScanner 資源，釋放後將無法重復執行搜尋掃描
     */
    public void close()
    {
        // The scan callback, adapter, handler and maps are dropped, so this instance cannot be
        // reused, and the ANT+ detail reader is closed here as well.
        try {
            FeedbackDb.d(TAG, "close()");
            if (mAntPlusSearch != null)
                mAntPlusSearch.close();
            if (mAntPlusResultId2DevId != null) {
                mAntPlusResultId2DevId.clear();
                mAntPlusResultId2DevId = null;
            }
            if (mAntPlusDetailReader != null) {
                mAntPlusDetailReader.close();
                mAntPlusDetailReader = null;
            }
            if (mBleScanAdapter != null) {
                mBleScanAdapter.stopLeScan(mBleScanCallback);
                mBleScanAdapter = null;
            }
            mBleScanCallback = null;
            mFoundDevices.clear();
            mFoundDevices = null;
            mHandler = null;
            mClosed = true;
        } catch (NullPointerException npe) {
            FeedbackDb.e(TAG, npe);
        }
    }

    /**
     * 取得是否可使用 ANT+ 掃描功能。若需使用，裝置需支援 ANT+ 規格，
     * 並安裝兩個輔助程式 (ANT Radio Service 及 ANT+ Plugins Service)。
     * 
     * @return true 為可用狀態、false 為不可用狀態
     */
    public boolean isAntAvailable()
    {
        return mAntAvailable;
    }

    /**
     * 取得是否可使用 BLE 掃描功能。若需使用，裝置需支援 BLE 規格。
     * 
     * @return true 為可用狀態、false 為不可用狀態
     */
    public boolean isBleAvailable()
    {
        return mBleAvailable;
    }

    /**
     * 取得是否可使用 ANT+ 或 BLE 掃描功能。若需使用，ANT+ 或 BLE 兩者至少需
     * 其中之一為可用。若要判別何者可使用，請參考 isAntAvailable() 或
     * isBleAvailable() 方法的回傳值。
     * 
     * @return true 為可用狀態、false 為不可用狀態
     */
    public boolean isAvailable()
    {
        if (mAntAvailable || mBleAvailable)
            return true;

        return false;
    }

    /**
     * 取得硬體是否具備 ANT+ 感應器掃描所需功能。須配合安裝執行期間所需的輔助程式
     * Service。
     * 
     * @return true 為具備功能、false 為不具備功能
     */
    public boolean isAntCompatible()
    {
        return AntSupportChecker.hasAntFeature(mActivity);
    }

    /**
     * 取得 Google Play 應用程式商店的下載網址。"market://details?id=" 為商店的網址前級，
     * 後面為應用程式的唯一 ID，代表顯示哪個程式。
     * 
     * @param appId 目標程式的唯一 ID
     * @return 可開啟該網址的 Intent
     */
    public PendingIntent getGooglePlayIntent(String appId)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + appId));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and no flags are used for every store link. PendingIntent matching
        // includes the data URI, so different app ids still give separate PendingIntents.
        return PendingIntent.getActivity(mActivity, 0, intent, 0);
    }

    /**
     * 若硬體支援 ANT+ 但未安裝或版本太舊，請使用此方法引導使用者安裝。
     * 
     * @param iconId NotificationBar 的 icon
     * @param antTitle ANT Radio Service 標題
     * @param antText ANT Radio Service 描述
     * @param antplusTitle ANT+ Plugins 標題
     * @param antplusText ANT+ Plugins 描述
     */
    public void checkDependencies(final int iconId,
                                  int antTitle,
                                  int antText,
                                  int antplusTitle,
                                  int antplusText)
    {
        try {
            // Nothing is shown on hardware without ANT support, since neither helper could be used
            // there.
            if (!AntSupportChecker.hasAntFeature(mActivity)) {
                return;
            }
    
            final Resources res = mActivity.getResources();
            final long vb_pattern[] = new long[] {0, 100, 100, 100};
            final NotificationManager nfmgr = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    
            // One builder is shared. If both helpers are outdated, the second set of calls
            // overwrites title, text and intent before the second build, and each Notification
            // keeps what it was built with.
            NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mActivity).setSmallIcon(iconId);
            int code_antradio = AntService.getVersionCode(mActivity);
            if (code_antradio < ANT_RADIO_SERVICE_MIN) {
                final Notification nf =
                        builder.setContentTitle(res.getText(antTitle))
                               .setContentText(res.getText(antText))
                               .setContentIntent(getGooglePlayIntent("com.dsi.ant.service.socket"))
                               .setVibrate(vb_pattern)
                               .build();
                // Notification ids 1 and 2 differ, so both prompts can be shown together. They are
                // posted 500 ms and 1000 ms apart so they appear one after the other.
                mHandler.postDelayed(new Runnable() {
    
                    @Override
                    public void run() {
                        nfmgr.notify(1, nf);
                    }
                }, 500);
            }
    
            int code_antplus = AntPluginPcc.getInstalledPluginsVersionNumber(mActivity);
            if (code_antplus < ANTPLUS_PLUGINS_MIN) {
                final Notification nf =
                        builder.setContentTitle(res.getText(antplusTitle))
                               .setContentText(res.getText(antplusText))
                               .setContentIntent(getGooglePlayIntent("com.dsi.ant.plugins.antplus"))
                               .setVibrate(vb_pattern)
                               .build();
                mHandler.postDelayed(new Runnable() {
    
                    @Override
                    public void run() {
                        nfmgr.notify(2, nf);
                    }
                }, 1000);
            }
        } catch (NullPointerException npe) {
            FeedbackDb.e(TAG, npe);
        }
    }

    /**
     * 設定裝置掃描事件處理物件。
     */
    public void setDeviceScanReceiver(DeviceReceiver receiver)
    {
        mReceiver = receiver;
    }

    public String getAntRadioServiceVersion()
    {
        final String ver = AntService.getVersionName(mActivity);
        // A version name of "-" is reported to the caller as null.
        if (ver == "-")
            return null;
        else
            return ver;
    }

    public String getAntPlusPluginsVersion()
    {
        return AntPluginPcc.getInstalledPluginsVersionString(mActivity);
    }

    public boolean isBleCompatible()
    {
        // LE support needs API level 18 (JELLY_BEAN_MR2) or higher and the system feature flag;
        // either check failing gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            PackageManager pkMgr = mActivity.getPackageManager();
            if (pkMgr.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return true;
            }
        }
        return false;
    }

    private void initOnBleDevFound()
    {
        mBleScanCallback = new BluetoothAdapter.LeScanCallback() {
            public void onLeScan(BluetoothDevice bleDev, int rssi, byte[] scanRecord)
            {
                try {
                    // 避免回報重複項目
                    if (mFoundDevices.containsKey(bleDev.getAddress()))
                        return;
    
                    // The advertisement's service UUIDs, with 16-bit ones widened to 128-bit, are
                    // the only basis for deciding whether the device is reported at all.
                    List<UUID> services = parseUUID(scanRecord);
                    UUID matchedSvc = null;
                    // The inner break leaves only the inner loop, so a later accepted service
                    // overwrites an earlier match.
                    for (UUID accSvc : BLE_ACCEPTED_SERVICES) {
                        for (UUID providedSvc : services) {
                            if (accSvc.equals(providedSvc)) {
                                matchedSvc = providedSvc;
                                break;
                            }
                        }
                    }
                    if (matchedSvc == null) {
                        String devName = bleDev.getName();
                        if (devName == null)
                            devName = "";
                        FeedbackDb.d(TAG, String.format("發現不支援的 BLE 感應器 "
                                + "\"%s\" - %s", devName, bleDev.getAddress()));
                        if (services.isEmpty()) {
                            FeedbackDb.d(TAG, "SVC: (N/A)");
                        } else {
                            String msg = "SVC:";
                            for (UUID svc : services) {
                                // Each service is logged in its short 16-bit form to keep the
                                // unsupported-device log line compact.
                                msg += String.format(" %04x", BleUUID.toUUID16(svc));
                            }
                            FeedbackDb.d(TAG, msg);
                        }
                        return;
                    }
    
                    FeedbackDb.d(TAG, String.format("發現 BLE 感應器，訊號強度 %d", rssi));
                    // The type comes from the matched service; UNKNOWN cannot survive here because
                    // matchedSvc is one of the three accepted UUIDs.
                    DeviceInfo.Type detectedType = DeviceInfo.Type.UNKNOWN;
                    if (matchedSvc.equals(BleUUID.SVC_HRM))
                        detectedType = DeviceInfo.Type.HRM;
                    if (matchedSvc.equals(BleUUID.SVC_CSC))
                        detectedType = DeviceInfo.Type.CSC;
                    if (matchedSvc.equals(BleUUID.SVC_PWR))
                        detectedType = DeviceInfo.Type.PWR;
                    DeviceInfo devInfo = new DeviceInfo(bleDev.getAddress(), DeviceInfo.Radio.BLE, detectedType);
                    devInfo.setRssi(rssi);
                    devInfo.setFound(true);
                    devInfo.setPaired(mSettings.isPaired(bleDev.getAddress()));
                    // The device is reported before it is stored, and the containsKey check above
                    // keeps a device from being reported twice within one scan.
                    triggerFound(devInfo);
                    mFoundDevices.put(bleDev.getAddress(), devInfo);
                } catch (NullPointerException npe) {
                    FeedbackDb.e(TAG, npe);
                }
            }
        };
    }

    // Posted by startScan and cancelled by stopScan if it has not run yet. It searches only for
    // the heart-rate, speed/cadence and power device types.
    private Runnable mAntPlusSearchTask = new Runnable() {
        @Override
        public void run() {
            try {
                EnumSet<DeviceType> deviceTypeSet =
                        EnumSet.of(DeviceType.HEARTRATE, DeviceType.BIKE_SPDCAD, DeviceType.BIKE_POWER);
                // Resetting the detail reader before each search keeps detail state from the
                // previous scan out of this one.
                mAntPlusDetailReader.reset();
                mAntPlusSearch = new MultiDeviceSearch(mActivity,
                                                       deviceTypeSet,
                                                       mOnAntDevFound,
                                                       mOnAntRssiFound);
            } catch (NullPointerException npe) {
                FeedbackDb.e(TAG, npe);
            }
        }
    };
    private MultiDeviceSearch.SearchCallbacks mOnAntDevFound = new MultiDeviceSearch.SearchCallbacks() {
        @Override
        public void onSearchStarted(MultiDeviceSearch.RssiSupport supportsRssi) {}

        @Override
        public void onDeviceFound(MultiDeviceSearchResult result) {
            try {
                // The device number becomes at least four lowercase hex digits, e.g. 4660 gives
                // "1234". The detail callbacks rebuild this same key from the device number they
                // receive.
                String id = String.format("%04x", result.getAntDeviceNumber());
                DeviceInfo.Type type = DefinedValues.toCommonDevType(result.getAntDeviceType());
                DeviceInfo devInfo = new DeviceInfo(id, DeviceInfo.Radio.ANT, type);
                devInfo.setFound(true);
                devInfo.setPaired(mSettings.isPaired(id));
                triggerFound(devInfo);
                mFoundDevices.put(id, devInfo);
                // Recorded so onRssiUpdate, which only receives the result id, can find this
                // device's entry.
                mAntPlusResultId2DevId.put(result.resultID, id);
                // Detail results such as battery level and manufacturer come back asynchronously
                // through mOnAntDetailFound, keyed by device number.
                mAntPlusDetailReader.getDetail(   result.getAntDeviceNumber(),
                                               result.getAntDeviceType(),
                                               mOnAntDetailFound);
            } catch (NullPointerException npe) {
                FeedbackDb.e(TAG, npe);
            }
        }

        @Override
        public void onSearchStopped(RequestAccessResult result) {}
    };
    private MultiDeviceSearch.RssiCallback mOnAntRssiFound = new MultiDeviceSearch.RssiCallback() {
        @Override
        public void onRssiUpdate(int resultId, int rssi) {
            try {
                // An unknown result id falls back to "". That is never a key, since keys are
                // non-empty addresses or hex numbers, so the update is ignored.
                String id = mAntPlusResultId2DevId.get(resultId, "");
                if (mFoundDevices.containsKey(id)) {
                    DeviceInfo devInfo = mFoundDevices.get(id);
                    devInfo.setRssi(rssi);
                    triggerUpdate(devInfo);
                }
            } catch (NullPointerException npe) {
                FeedbackDb.e(TAG, npe);
            }
        }
    };
    private AntPlusDetailReceiver mOnAntDetailFound = new AntPlusDetailReceiver() {
        @Override
        public void onGetBatteryLevel(int devId, int level) {
                try {
                    // Rebuilt with the same "%04x" format used in onDeviceFound; devices not found
                    // in the current scan are ignored.
                    String id = String.format("%04x", devId);
                    if (mFoundDevices.containsKey(id)) {
                        DeviceInfo devInfo = mFoundDevices.get(id);
                        devInfo.setBattery(level);
                        triggerUpdate(devInfo);
                    }
                } catch (NullPointerException npe) {
                    FeedbackDb.e(TAG, npe);
                }
        }

        @Override
        public void onGetManufacturer(int devId, String manufacturer) {
                try {
                    String id = String.format("%04x", devId);
                    if (mFoundDevices.containsKey(id)) {
                        DeviceInfo devInfo = mFoundDevices.get(id);
                        devInfo.setManufacturer(manufacturer);
                        triggerUpdate(devInfo);
                    }
                } catch (NullPointerException npe) {
                    FeedbackDb.e(TAG, npe);
                }
        }
    };

    /*
     * Parse 128-bit UUID from advertise data of received BLE packet
     * 
     * The UUID might provided in two types:
     *   1. 128bit
     *   2. 16bit (need to convert manually)
     */
    private List<UUID> parseUUID(byte[] advData)
    {
        // AD type codes from the Bluetooth advertising data format: the incomplete and complete
        // lists of 16-bit and 128-bit service UUIDs.
        final int ADV_MORE_UUID16  = 0x02;
        final int ADV_UUID16       = 0x03;
        final int ADV_MORE_UUID128 = 0x06;
        final int ADV_UUID128      = 0x07;

        List<UUID> services = new ArrayList<UUID>();

        // Advertising data is little-endian, so both 16-bit values and the two halves of 128-bit
        // UUIDs are read low byte first.
        ByteBuffer buf = ByteBuffer.wrap(advData).order(ByteOrder.LITTLE_ENDIAN);
        byte fieldLen, fieldType;
        // Each field is a length byte followed by that many bytes, type byte included. A zero
        // length (trailing padding), a length byte of 0x80 or more (negative as a byte), or the
        // end of the buffer ends the loop.
        for (fieldLen = buf.hasRemaining() ? buf.get() : 0;
             fieldLen > 0;
             fieldLen = buf.hasRemaining() ? buf.get() : 0) {
            // A field claiming more bytes than remain is truncated, so parsing stops and the UUIDs
            // gathered so far are returned.
            if (buf.remaining() < fieldLen)
                break;
            // The position is now just past the length byte, so fieldEnd lands on the next field's
            // length byte no matter how much of this field is read.
            int fieldEnd = buf.position() + fieldLen;
            fieldType = buf.get();
            switch (fieldType) {
            case ADV_MORE_UUID16:
            case ADV_UUID16:
                // The length includes the type byte. For example, bytes 03 03 34 12 give fieldLen
                // 3, one UUID (3 - 1) / 2 = 1, read as 0x1234.
                int cnt = (fieldLen - 1) / 2;
                for (int i = 0; i < cnt; i++) {
                    short uuid16 = buf.getShort();
                    // The 16-bit value is placed into the standard Bluetooth base UUID, so 0x1234
                    // becomes "00001234-0000-1000-8000-00805f9b34fb" and can be compared with
                    // 128-bit constants.
                    UUID uuid128 = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
                    services.add(uuid128);
                }
                break;

            case ADV_MORE_UUID128:
            case ADV_UUID128:
                // A 17-byte field (type plus 16) holds one 128-bit UUID; leftover bytes that do
                // not fill a whole UUID are skipped by the repositioning below.
                cnt = (fieldLen - 1) / 16;
                for (int i = 0; i < cnt; i++) {
                    // The low 64 bits come first in little-endian order, so lsb is read before
                    // msb.
                    long lsb = buf.getLong();
                    long msb = buf.getLong();
                    UUID uuid128 = new UUID(msb, lsb);
                    services.add(uuid128);
                }
                break;

            default:
                if (fieldLen > 0) {
                    // Skip others field data.
                    int newpos = buf.position() + (fieldLen - 1);
                    buf.position(newpos);
                }
            }
            // Realigns on the next field even when a UUID count rounded down left bytes unread.
            buf.position(fieldEnd);
        }

        return services;
    }

    private void triggerFound(DeviceInfo devInfo)
    {
        // Devices found after the scan was stopped, such as late callbacks, are not reported as
        // new.
        if (!mIsScanning)
            return;
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                if (mReceiver != null)
                    mReceiver.onDeviceFound(devInfo);
                else
                    FeedbackDb.w(TAG, "Cannot send device info, call setDeviceScanReceiver() first.");
            }
        });
    }

    private void triggerUpdate(DeviceInfo devInfo)
    {
        // Unlike triggerFound this is not gated on mIsScanning, because detail reads started by
        // stopScan arrive after scanning has ended.
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                if (mReceiver != null)
                    mReceiver.onDeviceUpdate(devInfo);
                else
                    FeedbackDb.w(TAG, "Cannot send device info, call setDeviceScanReceiver() first.");
            }
        });
    }
}
