// Stand-in for the ANT+ Android SDK (see README): no ANT radio or plugin service is driven here.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * One access request. close() releases a granted pcc, reporting DEAD to the state receiver, or
 * cancels a request still pending, answering USER_CANCELLED.
 */
public class PccReleaseHandle<T extends AntPluginPcc> {
    private final AntPluginPcc.IPluginAccessResultReceiver<T> mResultReceiver;
    private final AntPluginPcc.IDeviceStateChangeReceiver mStateReceiver;
    private Runnable mPending;
    private T mPcc;
    private boolean mAnswered = false;
    private boolean mClosed = false;

    PccReleaseHandle(AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver,
                     AntPluginPcc.IDeviceStateChangeReceiver stateReceiver) {
        mResultReceiver = resultReceiver;
        mStateReceiver = stateReceiver;
    }

    void answer(Runnable answer, long delayMillis) {
        mPending = answer;
        AntPluginPcc.sHandler.postDelayed(answer, delayMillis);
    }

    void grant(T pcc) {
        mAnswered = true;
        mPcc = pcc;
    }

    public void close() {
        if (mClosed) return;
        mClosed = true;
        if (!mAnswered) {
            AntPluginPcc.sHandler.removeCallbacks(mPending);
            AntPluginPcc.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    mResultReceiver.onResultReceived(null, RequestAccessResult.USER_CANCELLED, DeviceState.DEAD);
                }
            });
        } else if (mPcc != null) {
            mPcc.release();
            AntPluginPcc.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    mStateReceiver.onDeviceStateChange(DeviceState.DEAD);
                }
            });
        }
    }
}
