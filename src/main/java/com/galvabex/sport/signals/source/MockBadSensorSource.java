/*
 * Subclass with empty callbacks, built with sensor type 9999 and a 1000 ms sample interval.
 */
package com.galvabex.sport.signals.source;

import android.hardware.SensorEvent;

public class MockBadSensorSource  extends AbstractSensorSource {

	public MockBadSensorSource() {
		super(9999, 1000);
	}

	
	@Override
	protected void onSensorSampled(SensorEvent event) {
	}


	@Override
	protected void onSensorNotFound() {
	}

}
