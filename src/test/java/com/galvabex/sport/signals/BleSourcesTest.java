/*
 * Runs the BLE heart-rate, speed-and-cadence and power sources against a Peripheral. start() gives
 * the peripheral its service, sends START and completes the connection. Each notify() then hands
 * the source raw characteristic bytes, and the decoded values are read back from Host. The byte
 * layouts follow the Bluetooth heart-rate, CSC and cycling-power measurement formats, with
 * multi-byte fields little-endian.
 */
package com.galvabex.sport.signals;

import static com.galvabex.sport.signals.hal.BleUUID.CHR_CSC_MEASUREMENT;
import static com.galvabex.sport.signals.hal.BleUUID.CHR_HRM_MEASUREMENT;
import static com.galvabex.sport.signals.hal.BleUUID.CHR_PWR_MEASUREMENT;
import static com.galvabex.sport.signals.hal.BleUUID.CHR_PWR_VECTOR;
import static com.galvabex.sport.signals.hal.BleUUID.SVC_CSC;
import static com.galvabex.sport.signals.hal.BleUUID.SVC_HRM;
import static com.galvabex.sport.signals.hal.BleUUID.SVC_PWR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galvabex.sport.signals.hal.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleSourcesTest {
  private static final String ADDR = "00:11:22:33:44:55";
  private final Host host = new Host();
  private final Peripheral sensor = new Peripheral(ADDR);

  /**
   * Order matters: the peripheral's service is set up before START, and connect() comes after it
   * so a source is there to take the link.
   */
  private void start(UUID service, UUID... characteristics) {
    sensor.service(service, characteristics);
    host.request("START");
    sensor.connect();
  }

  @Test
  public void heartRateCaloriesAndStop() throws InterruptedException {
    host.settings.setHeartRate(ADDR, DeviceInfo.Radio.BLE);
    start(SVC_HRM, CHR_HRM_MEASUREMENT);
    // Flags 0x00 mean an 8-bit rate, so 72 is the value; the first sample has count and calories
    // of 0.
    sensor.notify(CHR_HRM_MEASUREMENT, 0x00, 72);
    assertArrayEquals(new int[] {72, 0, 0}, host.last(host.heartRates));
    // 16-bit format; calories follow the rate that held before this sample
    sensor.notify(CHR_HRM_MEASUREMENT, 0x01, 0xe8, 0x03);
    // Flags 0x01 select a 16-bit rate, so 0xe8, 0x03 is 1000 bpm and 60, 0 below is 60 bpm. The
    // wall-clock pause lets calories build up at the 1000 bpm rate.
    Thread.sleep(600);
    sensor.notify(CHR_HRM_MEASUREMENT, 0x01, 60, 0);
    assertEquals(60, host.last(host.heartRates)[0]);
    assertTrue(host.last(host.heartRates)[2] >= 1);

    host.request("STOP");
    // STOP must close the GATT, not just disconnect it.
    assertTrue(shadowOf(sensor.gatt()).isClosed());
    assertEquals(SignalService.State.STOPPED, host.last(host.states));
  }

  @Test
  public void lostLinkRecordsZeroesAndReconnects() throws InterruptedException {
    host.settings.setHeartRate(ADDR, DeviceInfo.Radio.BLE);
    start(SVC_HRM, CHR_HRM_MEASUREMENT);
    sensor.notify(CHR_HRM_MEASUREMENT, 0x01, 0xe8, 0x03);
    // Losing the link records a rate of 0 at once and opens a second GATT, with the first one
    // closed.
    sensor.drop();
    assertEquals(0, host.last(host.heartRates)[0]);
    assertEquals(2, sensor.gatts().size());
    assertTrue(shadowOf(sensor.gatts().get(0)).isClosed());
    // the time without a link adds no calories
    Thread.sleep(600);
    sensor.connect();
    sensor.notify(CHR_HRM_MEASUREMENT, 0x00, 72);
    // The new link starts like the first one: a rate of 72 with count and calories both 0.
    assertArrayEquals(new int[] {72, 0, 0}, host.last(host.heartRates));
  }

  @Test
  public void deviceWithoutCharacteristicsIsASensorError() {
    host.settings.setHeartRate(ADDR, DeviceInfo.Radio.BLE);
    start(SVC_HRM);
    // A service with no measurement characteristic yields one sensor error, which Host formats as
    // address plus type.
    assertEquals(List.of(ADDR + " HRM"), host.sensorErrors);
  }

  @Test
  public void speedAndCadenceFromRimAndTire() {
    // A 600 mm rim plus twice a 30 mm tire gives a 660 mm wheel, so 0.66π m per turn.
    host.settings.setCustomizedString("player.rimdia", "600");
    host.settings.setCustomizedString("player.tiredia", "30");
    host.settings.setSpeedCadence(ADDR, DeviceInfo.Radio.BLE);
    // Layout: flags 0x03 (wheel and crank present), then wheel revs as 32 bits and wheel time as
    // 16 bits in 1/1024 s (0x0400 = 1024 = 1 s), then crank revs and crank time as 16 bits each.
    start(SVC_CSC, CHR_CSC_MEASUREMENT);
    // wheel 10 revs at 1 s and crank 5 revs at 1 s: the first event only sets where counting starts
    sensor.notify(CHR_CSC_MEASUREMENT, 0x03, 10, 0, 0, 0, 0x00, 0x04, 5, 0, 0x00, 0x04);
    assertEquals(0.0, host.last(host.speeds), 0);
    assertEquals(Integer.valueOf(0), host.last(host.cadences));
    // wheel 12 revs at 2 s, crank 6 revs at 1.75 s
    sensor.notify(CHR_CSC_MEASUREMENT, 0x03, 12, 0, 0, 0, 0x00, 0x08, 6, 0, 0x00, 0x07);
    // Wheel time 0x0800 is 2 s and crank time 0x0700 is 1792/1024 = 1.75 s. Two wheel turns in 1 s
    // at 0.66π m give ≈ 14.93 km/h, and 1 crank turn in 0.75 s gives 80 rpm.
    assertEquals(3.6 * 0.66 * Math.PI * 2, host.last(host.speeds), 1e-9);
    assertEquals(Integer.valueOf(80), host.last(host.cadences));
  }

  @Test
  public void cscWrapsAndZeroesOnTheFifthRepeat() {
    host.settings.setSpeedCadence(ADDR, DeviceInfo.Radio.BLE);
    start(SVC_CSC, CHR_CSC_MEASUREMENT);
    // crank only: 65530 revs at 63.5 s, then 4 revs (10 more) at 0.5 s, 1 s later
    sensor.notify(CHR_CSC_MEASUREMENT, 0x02, 0xfa, 0xff, 0x00, 0xfe);
    // Revs 0xfffa = 65530 and time 0xfe00 = 65024/1024 = 63.5 s. The next event works only modulo
    // 65536: 65536 − 65530 + 4 = 10 revs and 65536 − 65024 + 512 = 1024 ticks = 1 s, so 600 rpm.
    sensor.notify(CHR_CSC_MEASUREMENT, 0x02, 4, 0, 0x00, 0x02);
    assertEquals(Integer.valueOf(600), host.last(host.cadences));
    // Unchanged events keep the last cadence four times; the fifth repeat in a row drops it to 0.
    for (int i = 0; i < 4; i++) sensor.notify(CHR_CSC_MEASUREMENT, 0x02, 4, 0, 0x00, 0x02);
    assertEquals(Integer.valueOf(600), host.last(host.cadences));
    sensor.notify(CHR_CSC_MEASUREMENT, 0x02, 4, 0, 0x00, 0x02);
    assertEquals(Integer.valueOf(0), host.last(host.cadences));
    // wheel only: the speed event time wraps at 64 s too
    sensor.notify(CHR_CSC_MEASUREMENT, 0x01, 10, 0, 0, 0, 0x00, 0xfe);
    // Wheel revs go from 10 to 11 while the time goes from 0xfe00 to 0x0200, which is 1 s across
    // the wrap. With no rim setting, the 0.672π m default gives ≈ 7.60 km/h.
    sensor.notify(CHR_CSC_MEASUREMENT, 0x01, 11, 0, 0, 0, 0x00, 0x02);
    assertEquals(3.6 * 0.672 * Math.PI, host.last(host.speeds), 1e-9);
  }

  @Test
  public void powerBalanceTorqueAndVector() {
    host.settings.setPower(ADDR, DeviceInfo.Radio.BLE);
    start(SVC_PWR, CHR_PWR_MEASUREMENT, CHR_PWR_VECTOR);
    // balance and accumulated torque present: 250 W, balance 50%, torque 64/32 Nm
    sensor.notify(CHR_PWR_MEASUREMENT, 0x05, 0, 250, 0, 100, 64, 0);
    // Flags 0x05, 0x00 set bits 0 and 2. Power bytes 250, 0 are 250 W, balance 100 counts
    // half-percents, and torque 64 in 1/32 Nm is 2 Nm.
    assertEquals(250.0, host.last(host.powers), 0);
    assertEquals(2.0, host.last(host.sent(SignalBuilder.TYPE_TORQUE)).getDouble(SignalBuilder.D_NM), 0);
    // torque alone
    sensor.notify(CHR_PWR_MEASUREMENT, 0x04, 0, 0x2c, 0x01, 96, 0);
    // Flags 0x04 leave only torque: power 0x2c, 0x01 is 0x012c = 300 W and torque 96/32 = 3 Nm.
    // The reported torque is the field itself, not the rise of 32 since the last event.
    assertEquals(300.0, host.last(host.powers), 0);
    assertEquals(3.0, host.last(host.sent(SignalBuilder.TYPE_TORQUE)).getDouble(SignalBuilder.D_NM), 0);
    // vector data is read and dropped
    int powersBefore = host.sent(SignalBuilder.TYPE_POWER).size();
    sensor.notify(CHR_PWR_VECTOR, 0x0f, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0);
    assertEquals(powersBefore, host.sent(SignalBuilder.TYPE_POWER).size());
  }
}
