/*
 * Drives the ANT+ heart-rate, speed-and-cadence and power sources end to end through Host. Each
 * test names a device in Settings, makes it reachable with AntPluginPcc.putInRange and sends
 * START. It then takes the plugin granted for that device number and pushes data into the receiver
 * the source registered on it. Host.idle runs the main looper so the resulting broadcasts reach
 * Host's lists, and STOP must leave the service STOPPED. The last two tests cover a refused access
 * request and a search that times out and runs again.
 */
package com.galvabex.sport.signals;

import static com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.granted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.galvabex.sport.signals.hal.DeviceInfo;
import com.galvabex.sport.signals.source.antplus.AntPlusHrmSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntPlusSourcesTest {
  /**
   * Passed wherever the data callbacks take event flags; the sources under test are given none.
   */
  private static final EnumSet<EventFlag> NO_FLAGS = EnumSet.noneOf(EventFlag.class);
  /**
   * JUnit makes a new test instance per method, so each test gets a fresh Host, whose constructor
   * also clears the in-range devices.
   */
  private final Host host = new Host();

  /**
   * Sends one live heart-rate sample to the plugin granted for device 0x1234, then lets the looper
   * deliver the result. It throws a NullPointerException if no access was granted yet.
   */
  private void heartRate(int bpm) {
    granted(AntPlusHeartRatePcc.class, 0x1234)
        .receiver(AntPlusHeartRatePcc.IHeartRateDataReceiver.class)
        .onNewHeartRateData(0, NO_FLAGS, bpm, 0, BigDecimal.ONE, AntPlusHeartRatePcc.DataState.LIVE_DATA);
    Host.idle();
  }

  @Test
  public void heartRateAndCalories() throws InterruptedException {
    // The settings id is the device number in hex, so "1234" here is the 0x1234 used by putInRange
    // and granted.
    host.settings.setHeartRate("1234", DeviceInfo.Radio.ANT);
    AntPluginPcc.putInRange(DeviceType.HEARTRATE, 0x1234, -40);
    host.request("START");
    heartRate(1000);
    // The pause is wall-clock time through Thread.sleep, since Host.idleFor moves only the
    // looper's clock. At roughly 2.4 kcal/s, 600 ms at 1000 bpm gives about 1.4 kcal, hence the
    // check below for at least 1.
    Thread.sleep(600);
    heartRate(60);
    // Index 0 is the rate and index 2 the calories, in the order Host.updateHeartRate stores them.
    assertEquals(60, host.last(host.heartRates)[0]);
    // calories follow the rate that held before this sample (1000 bpm, about 2.4 kcal/s)
    assertTrue(host.last(host.heartRates)[2] >= 1);

    host.request("STOP");
    assertEquals(SignalService.State.STOPPED, host.last(host.states));
    // After STOP no access is held for 0x1234 any more, so granted returns null.
    assertNull(granted(AntPlusHeartRatePcc.class, 0x1234));
  }

  @Test
  public void speedCadenceAndGear() {
    // One device number, 0x1a2b, carries both the speed plugin and the cadence plugin, each
    // reached through its own receiver.
    host.settings.setSpeedCadence("1a2b", DeviceInfo.Radio.ANT);
    AntPluginPcc.putInRange(DeviceType.BIKE_SPDCAD, 0x1a2b, -50);
    host.request("START");
    AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver wheel =
        granted(AntPlusBikeSpeedDistancePcc.class, 0x1a2b)
            .receiver(AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver.class);
    AntPlusBikeCadencePcc.IRawCadenceDataReceiver crank =
        granted(AntPlusBikeCadencePcc.class, 0x1a2b)
            .receiver(AntPlusBikeCadencePcc.IRawCadenceDataReceiver.class);
    // Wheel: 10 revolutions at 1.0 s, then 12 at 2.0 s, which is 2 turns in 1 s or 120 rpm. Crank:
    // 5 at 1.0 s, then 6 at 1.75 s, which is 1 turn in 0.75 s or 80 rpm.
    wheel.onNewRawSpeedAndDistanceData(0, NO_FLAGS, new BigDecimal("1.0"), 10);
    wheel.onNewRawSpeedAndDistanceData(0, NO_FLAGS, new BigDecimal("2.0"), 12);
    crank.onNewRawCadenceData(0, NO_FLAGS, new BigDecimal("1.0"), 5);
    crank.onNewRawCadenceData(0, NO_FLAGS, new BigDecimal("1.75"), 6);
    // Expected speed: 0.672π m × 2 turns/s ≈ 4.22 m/s, and times 3.6 that is ≈ 15.2 km/h. The 1e-9
    // delta allows only rounding.
    Host.idle();

    // default wheel: (622 + 2 * 25) * pi mm; 2 turns in 1 s
    assertEquals(3.6 * 0.672 * Math.PI * 2, host.last(host.speeds), 1e-9);
    assertEquals(Integer.valueOf(80), host.last(host.cadences));
    // 120 wheel rpm over 80 crank rpm: 50 teeth in front, 33 behind
    Bundle gear = host.last(host.sent(SignalBuilder.TYPE_SHIFTER));
    assertEquals(50, gear.getInt(SignalBuilder.I_FRONT));
    assertEquals(33, gear.getInt(SignalBuilder.I_REAR));

    host.request("STOP");
    assertEquals(SignalService.State.STOPPED, host.last(host.states));
  }

  @Test
  public void powerAndTorque() {
    host.settings.setPower("beef", DeviceInfo.Radio.ANT);
    AntPluginPcc.putInRange(DeviceType.BIKE_POWER, 0xbeef, -60);
    host.request("START");
    AntPlusBikePowerPcc pcc = granted(AntPlusBikePowerPcc.class, 0xbeef);
    // 250.5 and 30.25 are exact in binary (501/2 and 121/4), so both are compared with a delta of
    // 0 after passing through the source.
    pcc.receiver(AntPlusBikePowerPcc.ICalculatedPowerReceiver.class)
        .onNewCalculatedPower(0, NO_FLAGS, AntPlusBikePowerPcc.DataSource.POWER, new BigDecimal("250.5"));
    pcc.receiver(AntPlusBikePowerPcc.ICalculatedTorqueReceiver.class)
        .onNewCalculatedTorque(0, NO_FLAGS, AntPlusBikePowerPcc.DataSource.TORQUE, new BigDecimal("30.25"));
    Host.idle();
    assertEquals(250.5, host.last(host.powers), 0);
    assertEquals(30.25, host.last(host.sent(SignalBuilder.TYPE_TORQUE)).getDouble(SignalBuilder.D_NM), 0);

    host.request("STOP");
    assertEquals(SignalService.State.STOPPED, host.last(host.states));
  }

  @Test
  public void refusedAccessFailsTheTurnOn() {
    // Built directly rather than from settings, so its recorder calls can be watched; the
    // constructor arguments are used as they stand.
    AntPlusHrmSource source = new AntPlusHrmSource("1234", 30, 70, true);
    List<String> calls = Host.watch(source);
    // A request is sent first so that Host has built the service, whose instance turnOn takes as
    // its argument.
    host.request("REFRESH");
    source.turnOn(host.service.get());
    // A USER_CANCELLED access result must produce exactly one onTurnOnFailed and no onTurnOn.
    source.onResultReceived(null, RequestAccessResult.USER_CANCELLED, DeviceState.DEAD);
    assertEquals(List.of("failed"), calls);
  }

  @Test
  public void searchTimesOutAndSearchesAgain() {
    host.settings.setHeartRate("1234", DeviceInfo.Radio.ANT);
    host.request("START");
    // Nothing is in range during the first search period, so no access is granted. Once the device
    // is in range, the next period's search grants it, which shows the source searches again after
    // a timeout.
    Host.idleFor(AntPluginPcc.SEARCH_MILLIS);
    assertNull(granted(AntPlusHeartRatePcc.class, 0x1234));
    AntPluginPcc.putInRange(DeviceType.HEARTRATE, 0x1234, -40);
    Host.idleFor(AntPluginPcc.SEARCH_MILLIS);
    assertNotNull(granted(AntPlusHeartRatePcc.class, 0x1234));
  }
}
