/*
 * Relays each new signal from a source to the rest of the app as a broadcast Intent built by
 * SignalBuilder, and stops the owning service once all sources have turned off.
 */
package com.galvabex.sport.signals.recorder;

import android.os.Bundle;

import com.galvabex.sport.signals.FeedbackDb;
import com.galvabex.sport.signals.SignalBuilder;
import com.galvabex.sport.signals.SignalService;
import com.galvabex.sport.signals.source.AbstractSource;

public class BroadcastRecorder extends AbstractRecorder {

    private static final String TAG = "BroadcastRecorder";

    private SignalService mService;

    private int mSourceCount;
    private int mTurnOffCount = 0;

    /**
     * sourceCount must not be zero, because onTurnOff takes the count modulo it and would throw
     * ArithmeticException.
     */
    public BroadcastRecorder(SignalService service, int sourceCount) {
        mService = service;
        mSourceCount = sourceCount;
    }

    @Override
    public void onNewSignal(AbstractSource source, Bundle signal) {
        mService.sendBroadcast(SignalBuilder.toIntent(signal));
    }

    @Override
    public void onTurnOff(AbstractSource source) {
        // Stop the service once every source has turned off
        mTurnOffCount = (mTurnOffCount + 1) % mSourceCount;
        // With sourceCount 3, turn-offs give counts 1, 2, 0, so the service stops on the third;
        // the counter then restarts at zero.
        if(mTurnOffCount == 0) {
            FeedbackDb.d(TAG, "SignalService.stopSelf()");
            mService.stopSelf();
        }
    }
}
