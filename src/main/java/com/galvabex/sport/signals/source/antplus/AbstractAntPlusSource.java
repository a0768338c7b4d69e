/*
 * Base for ANT+ sources. Turning on requests plugin access, and turning off releases it. The state
 * in ctrlState lets callbacks tell a pending connect from a pending close. Subclasses implement
 * requestPcc and releasePcc, and feed access results into processScanResult. They also pass
 * mStateChangeReceiver to the plugin, so that scan outcomes and device death become turn-on or
 * turn-off notifications.
 */
package com.galvabex.sport.signals.source.antplus;

import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.galvabex.sport.signals.source.AbstractSource;

public abstract class AbstractAntPlusSource extends AbstractSource {
    
    private static final String TAG = "AbstractAntPlusSource";

    /**
     * CONNECTING and CLOSED record what the user last asked for. Callbacks that arrive later act
     * on this, not on the device state.
     */
    protected enum UserControlState {
        INIT,
        CONNECTING, 
        CONNECTED, 
        CLOSED,
    }

    protected UserControlState ctrlState = UserControlState.INIT;

    public AbstractAntPlusSource(String idStr) {
        super();
        // The id is hexadecimal, so "a4f" becomes 2639. A string that is not hex throws
        // NumberFormatException.
        mDeviceId = Integer.parseInt(idStr, 16);
        mIsSyncSensor = false;
    }
    
    protected static final int PROXIMITY_THRESHOLD = 8;

    protected int mDeviceId;

    
    public abstract void requestPcc();
    public abstract void releasePcc();

    @Override
    protected boolean processTurnOn() {
        // The state is set before the request, so any result from requestPcc already sees
        // CONNECTING.
        ctrlState = UserControlState.CONNECTING;
        requestPcc();
        return true;
    }

    @Override
    protected boolean processTurnOff() {
        // CLOSED is set first so that the DEAD state or result caused by releasing finishes the
        // turn-off.
        ctrlState = UserControlState.CLOSED;
        releasePcc();
        return true;
    }
    
    protected AntPluginPcc.IDeviceStateChangeReceiver mStateChangeReceiver = 
            new AntPluginPcc.IDeviceStateChangeReceiver() {
                
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState) {
            Log.d(TAG, "ANT+ Device State: " + newDeviceState.name());
            switch (newDeviceState) {
            // A dead device counts as turned off only after a user close. A drop while connected
            // is logged and nothing else.
            case DEAD:
                if (ctrlState == UserControlState.CLOSED) {
                    triggerTurnOff();
                }
                break;
            default:
                break;
            }
        }
    };
    
    protected void processScanResult(RequestAccessResult result) {
        switch (result) {
        case SUCCESS:
            triggerTurnOn();
            break;
        case SEARCH_TIMEOUT:
            // The failure is reported on each timeout, yet scanning goes on while the user still
            // wants a connection.
            triggerTurnOnFailed();
            // keep scanning
            if (ctrlState == UserControlState.CONNECTING) {
                requestPcc();
            }
            break;
        default:
            // Other results finish a pending turn-off, or fail a turn-on that is still connecting.
            if (ctrlState == UserControlState.CLOSED) {
                triggerTurnOff();
            } else if (ctrlState == UserControlState.CONNECTING) {
                triggerTurnOnFailed();
            }
            break;
        }
        
    }


}
