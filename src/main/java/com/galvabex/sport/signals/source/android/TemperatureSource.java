/*
 * Reads the ambient temperature sensor and records each reading as a temperature signal.
 */
package com.galvabex.sport.signals.source.android;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.util.Log;

import com.galvabex.sport.signals.SignalBuilder;
import com.galvabex.sport.signals.source.AbstractSensorSource;

public class TemperatureSource extends AbstractSensorSource {

    public TemperatureSource() {
        super(Sensor.TYPE_AMBIENT_TEMPERATURE, 60000);
    }
    
    @Override
    protected void onSensorSampled(SensorEvent event) {
        Log.d("Shit", String.format("偵測到溫度: %.1f", event.values[0]));
        record(SignalBuilder.buildTemperature(event.values[0]));
    }

    @Override
    protected void onSensorNotFound() {
        // With no sensor present, a fixed 100.0 reading is recorded once in place of real samples.
        record(SignalBuilder.buildTemperature(100.0f));
    }
}
