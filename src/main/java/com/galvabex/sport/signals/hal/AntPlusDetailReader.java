/*
 * Requests ANT+ plugin access to heart-rate, bike speed/cadence and bike power sensors by device
 * number, and forwards each sensor's manufacturer and battery details to a caller-supplied
 * receiver. Each getDetail call builds a per-device reader that receives the access result and
 * subscribes to events, while the release handle from requestAccess goes into a set for its sensor
 * type. reset releases every held handle and empties the sets. close does the same once and then
 * disables the object, after which all three public methods return at once.
 */
package com.galvabex.sport.signals.hal;

import android.app.Activity;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.util.HashSet;
import java.util.Set;

public class AntPlusDetailReader {
    /**
     * Passed unchanged as the proximity argument of every requestAccess call.
     */
    private static final int PROXIMITY = 7;
    Activity mActivity;
    Set<PccReleaseHandle<AntPlusHeartRatePcc>>  mHrmHandleSet;
    Set<PccReleaseHandle<AntPlusBikeCadencePcc>> mCadHandleSet;
    Set<PccReleaseHandle<AntPlusBikePowerPcc>>  mPwrHandleSet;
    /**
     * Once true it is never cleared, and every public method checks it first because the handle
     * sets are null afterwards.
     */
    private boolean mClosed = false;

    public AntPlusDetailReader(Activity activity) {
        mActivity  = activity;
        mHrmHandleSet = new HashSet<PccReleaseHandle<AntPlusHeartRatePcc>>();
        mCadHandleSet = new HashSet<PccReleaseHandle<AntPlusBikeCadencePcc>>();
        mPwrHandleSet = new HashSet<PccReleaseHandle<AntPlusBikePowerPcc>>();
    }
    public void getDetail(int devId, DeviceType devType, AntPlusDetailReceiver receiver) {
        if (mClosed) return;
        switch (devType) {
        case HEARTRATE:
            // The same reader object serves as both the access-result receiver and the
            // device-state receiver.
            HeartRateDetailReader heartRateReader = new HeartRateDetailReader(receiver);
            PccReleaseHandle<AntPlusHeartRatePcc> heartRateHandle = AntPlusHeartRatePcc.requestAccess(
                    mActivity, devId, PROXIMITY, heartRateReader, heartRateReader);
            mHrmHandleSet.add(heartRateHandle);
            break;
        case BIKE_SPDCAD:
            BikeCadenceDetailReader cadenceReader = new BikeCadenceDetailReader(receiver);
            PccReleaseHandle<AntPlusBikeCadencePcc> cadenceHandle = AntPlusBikeCadencePcc.requestAccess(
                    mActivity, devId, PROXIMITY, true, cadenceReader, cadenceReader);
            mCadHandleSet.add(cadenceHandle);
            break;
        case BIKE_POWER:
            BikePowerDetailReader powerReader = new BikePowerDetailReader(receiver);
            PccReleaseHandle<AntPlusBikePowerPcc> powerHandle = 
                    AntPlusBikePowerPcc.requestAccess(mActivity, devId, PROXIMITY, powerReader, powerReader);
            mPwrHandleSet.add(powerHandle);
            break;
        default:
            break;
        }
    }
    public void reset() {
        if (mClosed) return;
        for (PccReleaseHandle<AntPlusHeartRatePcc> hHrm : mHrmHandleSet) hHrm.close();
        for (PccReleaseHandle<AntPlusBikeCadencePcc> hCad : mCadHandleSet) hCad.close();
        for (PccReleaseHandle<AntPlusBikePowerPcc> hPwr : mPwrHandleSet) hPwr.close();
        mHrmHandleSet.clear();
        mCadHandleSet.clear();
        mPwrHandleSet.clear();
    }
    public void close() {
        if (mClosed) return;
        // reset must run before the flag is set, because it returns early once closed.
        reset();
        mClosed = true;
        mHrmHandleSet = null;
        mCadHandleSet = null;
        mPwrHandleSet = null;
    }
}
