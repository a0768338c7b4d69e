/*
 * Feeds synthetic bike speed signals to recorders from a background thread started at turn-on. The
 * thread calls generateSignal about every 100 ms until turn-off interrupts it and clears the
 * thread field.
 */
package com.galvabex.sport.signals.source;

import com.galvabex.sport.signals.SignalBuilder;

public class MockBikeSource extends AbstractSource {
    public MockBikeSource() {
    }

    private Runnable mMockDataGenerator = new Runnable() {
        @Override
        public void run() {
            final long INTERVAL = 100;

            // The loop ends once turn-off sets the field to null; an interrupted sleep lands in
            // the empty catch, and then this check runs again.
            while (mMockThread != null) {
                long begin = System.currentTimeMillis();

                generateSignal();

                long elapsed = System.currentTimeMillis() - begin;
                try {
                    // Subtracting the time spent generating keeps the ticks about 100 ms apart.
                    Thread.sleep(INTERVAL - elapsed);
                } catch (InterruptedException e) {
                }
            }
        }

        private int mSleepTimes = 0;
        private int mSpeed = 0;
        private int mSpeedStep = 1;

        public void generateSignal() {
            if (mSleepTimes > 0) {
                mSleepTimes--;
                return;
            }

            mSpeed += mSpeedStep;
            // Speed rises from 1 to 60 and then falls. Reaching 0 records it, flips the step
            // upward and skips the next 15 ticks, about 1.5 s.
            if (mSpeed == 60) {
                mSpeedStep = -1;
            }

            if (mSpeed == 0) {
                mSpeedStep = 1;
                mSleepTimes = 15;
            }

            record(SignalBuilder.buildBikeSpeed(mSpeed, 100.0, 5L));
        }
    };

    /**
     * Volatile so the worker sees the null written by turn-off.
     */
    private volatile Thread mMockThread = new Thread(mMockDataGenerator);

    @Override
    protected boolean processTurnOn() {
        mMockThread.start();
        
        return true;
    }

    @Override
    protected boolean processTurnOff() {
        mMockThread.interrupt();
        mMockThread = null;
        
        return true;
    }
}
