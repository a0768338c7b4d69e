/*
 * Connects to an ANT+ heart rate monitor and records heart rate plus a running calorie total. The
 * base class asks for access through requestPcc. onResultReceived then reports the outcome and, on
 * success, subscribes this object to heart rate data. Each data event adds the calories burned
 * since the previous event and records a signal.
 */
package com.galvabex.sport.signals.source.antplus;

import android.os.Bundle;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.galvabex.sport.signals.SignalBuilder;
import com.galvabex.sport.signals.Utils;

import java.math.BigDecimal;
import java.util.EnumSet;

public final class AntPlusHrmSource 
extends AbstractAntPlusSource
implements 
AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>, 
AntPlusHeartRatePcc.IHeartRateDataReceiver {

    /**
     * Zero means no sample yet, so the first interval counts as zero seconds.
     */
    private long     mPrevMil    = 0;
    private int      mPrevBpm;

    private double   mTotalKcals = 0.0;
    private int      mAge;
    private int      mWeight;
    private boolean  mIsMale;

    public AntPlusHrmSource(String idStr, int age, int weight, boolean isMale) {
        super(idStr);
        mAge = age;
        mWeight = weight;
        mIsMale = isMale;
    }


    @Override
    public void requestPcc() {
        // The handle is kept so that releasePcc can close it; requestPcc must run before
        // releasePcc.
        rhHrm = AntPlusHeartRatePcc.requestAccess(
                mService, 
                mDeviceId, 
                PROXIMITY_THRESHOLD, 
                this, 
                mStateChangeReceiver);
        
    }
    
    @Override
    public void releasePcc() {
        rhHrm.close();
    }
    
    PccReleaseHandle<AntPlusHeartRatePcc> rhHrm;

    @Override
    public void onResultReceived(
            AntPlusHeartRatePcc hrmPcc, 
            final RequestAccessResult resultCode, 
            final DeviceState initialDeviceState) {
        
        // The base class is told the outcome before subscribing, so turn-on is signalled before
        // data can arrive.
        processScanResult(resultCode);

        if (resultCode == RequestAccessResult.SUCCESS) {
            hrmPcc.subscribeHeartRateDataEvent(this);
        }
        
    }

    @Override
    public void onNewHeartRateData(long estTimestamp,
            EnumSet<EventFlag> eventFlags, int computedHeartRate,
            long heartBeatCount, BigDecimal heartBeatEventTime,
            AntPlusHeartRatePcc.DataState dataState) {
        
        long currMil = System.currentTimeMillis();
        double diffSec = 0;
        if (mPrevMil > 0) {
            diffSec = (currMil - mPrevMil) / 1000.0;
        }
        // The interval just ended is priced at the previous heart rate. With samples at 1000 ms
        // and 3500 ms, 2.5 s is charged at the rate from the first one.
        double dcal = Utils.getDiffCalories(mPrevBpm, diffSec, mWeight, mAge, mIsMale);
        mTotalKcals += dcal;
        
        mPrevBpm = computedHeartRate;
        mPrevMil = currMil;
  
        // The total is truncated for the signal, so 12.9 kcal is recorded as 12; the double total
        // keeps the fractions.
        Bundle signal = SignalBuilder.buildHeartRate(computedHeartRate, 0, (int)mTotalKcals);
        record(signal);
    }
}
