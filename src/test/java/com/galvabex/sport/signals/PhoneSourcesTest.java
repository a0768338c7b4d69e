/*
 * Checks the phone's own signal sources through a Host. Robolectric's sensor manager shadow gets
 * fake sensors and events, while sticky battery broadcasts and location fixes stand in for the
 * rest of the hardware. Each test reads the values that the receiver callbacks collected in the
 * host's lists. Every delivered event is followed by Host.idle() so the main looper runs the
 * resulting work before the asserts.
 */
package com.galvabex.sport.signals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import com.galvabex.sport.signals.hal.DeviceInfo;
import com.galvabex.sport.signals.source.android.LightSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneSourcesTest {
  private final Host host = new Host();
  private final ShadowSensorManager sensors =
      shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));

  private Sensor addSensor(int type) {
    Sensor sensor = ShadowSensor.newInstance(type);
    sensors.addSensor(sensor);
    return sensor;
  }

  private void sense(Sensor sensor, float... values) {
    // The event goes to every listener registered for the sensor. Idling afterwards lets the
    // broadcast the source sends reach the receiver.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    Host.idle();
  }

  @Test
  public void lightLevelOncePerInterval() {
    Sensor light = addSensor(Sensor.TYPE_LIGHT);
    host.request("START");
    sense(light, 123.7f);
    sense(light, 50f);
    // 123.7 lux is reported as 123, so the fraction is dropped. The second reading of 50 falls in
    // the same interval and is not sent, leaving one entry.
    assertEquals(List.of(123), host.lights);
  }

  @Test
  public void sensorMissingFailsTheTurnOn() {
    // The source is built directly with no light sensor added, and watch records the callbacks it
    // makes.
    LightSource source = new LightSource();
    List<String> calls = Host.watch(source);
    // REFRESH is requested only so that host.service holds a running service to hand to turnOn.
    host.request("REFRESH");
    source.turnOn(host.service.get());
    assertEquals(List.of("failed"), calls);
  }

  @Test
  public void batteryLevel() {
    host.request("START");
    host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 45)
        .putExtra(BatteryManager.EXTRA_SCALE, 50)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
    Host.idle();
    // The first value is the percentage: 45 of a scale of 50 gives 45 / 50 × 100 = 90.0. Level,
    // scale and plug type follow unchanged.
    assertArrayEquals(new double[] {90.0, 45, 50, BatteryManager.BATTERY_PLUGGED_USB},
        host.last(host.batteries), 1e-9);
  }

  @Test
  public void gpsPositionSpeedAndDistance() throws InterruptedException {
    host.request("START");
    host.fix(25.03, 121.56, 12, 5f);
    // A speed of 5 m/s is reported as 5 × 3.6 = 18.0 km/h. Distance starts at 0 on the first fix.
    assertArrayEquals(new double[] {25.03, 121.56, 12, 18.0, 1000, 0},
        host.last(host.positions), 1e-9);
    Thread.sleep(200);
    host.fix(25.04, 121.57, 12, 0.25f);
    double[] second = host.last(host.positions);
    // 0.25 m/s is 0.9 km/h, which is below 1 km/h, so the reported speed is 0.
    assertEquals("under 1 km/h is still", 0.0, second[3], 0);
    // 0.25 m/s over about 0.2 s is 0.05 m, or 0.00005 km. The upper bound of 0.0005 km equals 2 s
    // at that speed, which allows for sleep overrun.
    assertTrue("0.25 m/s for about 0.2 s", second[5] > 0.00004 && second[5] < 0.0005);
  }

  @Test
  public void gpsSpeedZeroAfterThreeSecondsOnlyInSpeedMode() throws InterruptedException {
    host.request("START");
    host.fix(25.03, 121.56, 12, 5f);
    // The test both waits in real time and advances the looper by 3 s, so the timeout is passed
    // whichever clock the source measures by.
    Thread.sleep(3000);
    Host.idleFor(3000);
    assertEquals(0.0, host.last(host.positions)[3], 0);
    assertEquals(25.03, host.last(host.positions)[0], 0);

    Host bike = new Host();
    bike.settings.setSpeedCadence("1a2b", DeviceInfo.Radio.ANT);
    bike.request("START");
    // The fix is given through the first host, yet bike's list is read afterwards. With a speed
    // sensor paired, the GPS speed stays at 18.0 past three seconds.
    host.fix(25.03, 121.56, 12, 5f);
    Thread.sleep(3000);
    Host.idleFor(3000);
    assertEquals(18.0, bike.last(bike.positions)[3], 1e-9);
  }

  @Test
  public void ambientTemperature() {
    host.request("START");
    // With no ambient temperature sensor present, the source still sends a temperature signal of
    // 100.0.
    assertEquals(100.0, host.last(host.sent(SignalBuilder.TYPE_TEMPERATURE)).getDouble("CELSIUS"), 0);

    Host other = new Host();
    Sensor thermometer = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
    other.request("START");
    sense(thermometer, 21.5f);
    assertEquals(21.5, other.last(other.sent(SignalBuilder.TYPE_TEMPERATURE)).getDouble("CELSIUS"), 1e-6);
  }

  @Test
  public void runningStride() throws InterruptedException {
    Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
    host.settings.setActivity("run");
    host.request("START");
    // Tracing z against gravity of about 9.81: 7 is strong negative, 10.4 is only 0.59 off so it
    // is weak, 12 is strong positive and gives crossing 1, the next 12 gives nothing, 7 is
    // negative again, and 12 gives crossing 2.
    float[][] samples = {{0, 0, 7f}, {0, 0, 10.4f}, {0, 0, 12f}, {0, 0, 12f}, {0, 0, 7f}, {0, 0, 12f}};
    for (float[] sample : samples) {
      sense(accel, sample);
      Thread.sleep(60);
    }
    // a weak sample (|a - g| <= 0.8) neither counts nor breaks a crossing; a second strong
    // positive one is no crossing
    assertEquals(2, host.strides.size());
    assertArrayEquals(new int[] {0, 1}, host.strides.get(0));
    assertEquals(2, host.strides.get(1)[1]);
    // The second value counts the crossings. The first is 0 at the first crossing and over 60 at
    // the second, since several 60 ms sleeps passed between them.
    assertTrue(host.strides.get(1)[0] > 60);
  }

  @Test
  public void experientialModeMockBikeSpeed() throws InterruptedException {
    host.settings.setCustomizedBoolean("player.expmode", true);
    host.request("START");
    for (int i = 0; i < 5; i++) {
      Thread.sleep(100);
      Host.idle();
    }
    host.request("STOP");
    for (int i = 1; i < host.speeds.size(); i++) {
      // In experiential mode the mock bike speeds sent over about half a second never fall, and
      // they end higher than they began.
      assertTrue(host.speeds.get(i) >= host.speeds.get(i - 1));
    }
    assertTrue(host.last(host.speeds) > host.speeds.get(0));
  }
}
