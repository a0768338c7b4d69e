/*
 * Reads the ambient light sensor and records each sample as a light signal. Sensor setup and
 * sampling live in the base class, and this class only turns readings into signals.
 */
package com.galvabex.sport.signals.source.android;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;

import com.galvabex.sport.signals.SignalBuilder;
import com.galvabex.sport.signals.source.AbstractSensorSource;

public class LightSource extends AbstractSensorSource {

    public LightSource() {
        super(Sensor.TYPE_LIGHT, 3000);
    }
    
    @Override
    public void reset() {
        // no need
    }

    @Override
    protected void onSensorSampled(SensorEvent event) {
        // The cast truncates the lux reading, so 12.9 is recorded as 12.
        Bundle signal = SignalBuilder.buildLight((int)event.values[0]);
        record(signal);
    }

    @Override
    protected void onSensorNotFound() {
        // do nothing
    }
}
