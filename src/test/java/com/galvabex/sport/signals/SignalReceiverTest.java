/*
 * Checks that SignalReceiver turns each broadcast built by SignalBuilder into the matching
 * SignalUpdater call that Host records, and that it drops malformed ones without failing. Signals
 * go out through the application's sendBroadcast, and Host.idle() runs the main looper so the
 * receiver has handled them before the asserts.
 */
package com.galvabex.sport.signals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.galvabex.sport.signals.hal.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalReceiverTest {
  private final Host host = new Host();

  private void send(Bundle signal) {
    host.app.sendBroadcast(SignalBuilder.toIntent(signal));
    Host.idle();
  }

  @Test
  public void everySignalTypeReachesItsCallback() {
    send(SignalBuilder.buildHeartRate(85, 30, 780));
    send(SignalBuilder.buildBikeCadence(90, 1000L));
    send(SignalBuilder.buildBikeSpeed(25.5, 3.2, 1500L));
    send(SignalBuilder.buildPower(250));
    send(SignalBuilder.buildStride(170, 900));
    send(SignalBuilder.buildPosition(25.0, 121.5, 10.0, 18.0, 1234L, 4.5));
    send(SignalBuilder.buildLight(300));
    send(SignalBuilder.buildBattery(80.0, 40, 50, 1));
    send(SignalBuilder.buildState(SignalService.State.STOPPING));
    send(SignalBuilder.buildSensorError("00:11:22:33:44:55", DeviceInfo.Type.PWR));

    assertArrayEquals(new int[] {85, 30, 780}, host.heartRates.get(0));
    assertEquals(List.of(90), host.cadences);
    // For speed, cadence and power, Host keeps only the first value of each call, so 3.2 and 1500
    // do not appear here.
    assertEquals(List.of(25.5), host.speeds);
    assertEquals(List.of(250.0), host.powers);
    assertArrayEquals(new int[] {170, 900}, host.strides.get(0));
    assertArrayEquals(new double[] {25.0, 121.5, 10.0, 18.0, 1234, 4.5}, host.positions.get(0), 0);
    assertEquals(List.of(300), host.lights);
    assertArrayEquals(new double[] {80.0, 40, 50, 1}, host.batteries.get(0), 0);
    assertEquals(List.of(SignalService.State.STOPPING), host.states);
    assertEquals(List.of("00:11:22:33:44:55 PWR"), host.sensorErrors);
  }

  @Test
  public void unknownNamesAndBareBroadcastsAreDropped() {
    Bundle state = SignalBuilder.buildState(SignalService.State.STARTED);
    // A state name outside SignalService.State is dropped rather than thrown.
    state.putString(SignalBuilder.S_STATE, "PAUSED");
    send(state);
    Bundle error = SignalBuilder.buildSensorError("00:11:22:33:44:55", DeviceInfo.Type.HRM);
    // A sensor error without its device type is dropped.
    error.remove(SignalBuilder.S_DEVTYPE);
    send(error);
    // A bare intent carrying only the action has no signal extras. The later light signal still
    // arrives, which shows the receiver kept working after it.
    host.app.sendBroadcast(new Intent(SignalBuilder.toIntent(state).getAction()));
    send(SignalBuilder.buildLight(300));
    assertEquals(List.of(), host.states);
    assertEquals(List.of(), host.sensorErrors);
    assertEquals(List.of(300), host.lights);
  }

  @Test
  public void zeroizeAndClose() {
    // zeroize reports a heart rate of zeros, a speed of 0.0 and the STOPPED state.
    host.zeroize();
    assertArrayEquals(new int[] {0, 0, 0}, host.heartRates.get(0));
    assertEquals(List.of(0.0), host.speeds);
    assertEquals(List.of(SignalService.State.STOPPED), host.states);

    // After close, later broadcasts no longer reach the updater.
    host.receiver.close();
    send(SignalBuilder.buildLight(300));
    assertEquals(List.of(), host.lights);
  }
}
