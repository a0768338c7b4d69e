/*
 * Exercises Settings against the Robolectric application's storage. It covers sensor pairing,
 * custom profile keys, the notification text, and the list of signal sources built from the
 * activity, the experiential mode and each paired sensor's radio. Each test builds a fresh
 * Settings. Reading the notification text through a second instance shows that values outlive the
 * object.
 */
package com.galvabex.sport.signals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvabex.sport.signals.hal.DeviceInfo;
import com.galvabex.sport.signals.source.ISignalSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private final Settings settings = new Settings(RuntimeEnvironment.getApplication());

  private List<String> sources() {
    List<String> names = new ArrayList<>();
    // Sources are compared by simple class name, so the assertions also fix the order that
    // getSensors returns.
    for (ISignalSource source : settings.getSensors()) names.add(source.getClass().getSimpleName());
    return names;
  }

  @Test
  public void pairingProfileAndCustomKeys() {
    settings.setHeartRate("00:11:22:33:44:55", DeviceInfo.Radio.BLE);
    settings.setSpeedCadence("1a2b", DeviceInfo.Radio.ANT);
    settings.setPower("beef", DeviceInfo.Radio.ANT);
    assertTrue(settings.isPaired("1a2b"));
    assertFalse(settings.isPaired("1a2c"));

    // Here the list follows heart rate, speed-cadence, power. That is also the order in which they
    // were set, so this test does not tell the two orders apart.
    List<DeviceInfo> paired = settings.getPairedSensors();
    assertEquals(3, paired.size());
    assertEquals("00:11:22:33:44:55", paired.get(0).getId());
    assertEquals(DeviceInfo.Radio.BLE, paired.get(0).getRadio());
    assertEquals(DeviceInfo.Type.CSC, paired.get(1).getType());
    assertEquals(DeviceInfo.Type.PWR, paired.get(2).getType());
    assertTrue(paired.get(2).isPaired());

    settings.setCustomizedString("player.age", "40");
    settings.setCustomizedLong("rides", 7L);
    settings.setCustomizedBoolean("player.expmode", true);
    assertEquals("40", settings.getCustomizedString("player.age"));
    assertEquals(7L, settings.getCustomizedLong("rides"));
    assertTrue(settings.isExperientialMode());
    // An unknown key reads as an empty string rather than null.
    assertEquals("", settings.getCustomizedString("missing"));

    settings.setNotificationText("riding");
    assertEquals("riding", new Settings(RuntimeEnvironment.getApplication()).getNotificationText());
    settings.dump();
  }

  @Test
  public void sourcesByActivityModeAndRadio() {
    settings.setHeartRate("00:11:22:33:44:55", DeviceInfo.Radio.BLE);
    settings.setSpeedCadence("1a2b", DeviceInfo.Radio.ANT);
    settings.setPower("AA:BB:CC:DD:EE:FF", DeviceInfo.Radio.BLE);
    settings.setActivity("bike");
    // The four phone sources come first. Then comes one source per paired sensor, chosen by type
    // and radio: BLE heart rate gives BleHrmSource, ANT speed-cadence gives AntPlusCscSource, and
    // BLE power gives BlePwrSource.
    assertEquals(List.of("LightSource", "BatterySource", "GpsSource", "TemperatureSource",
        "BleHrmSource", "AntPlusCscSource", "BlePwrSource"), sources());
    assertTrue(settings.hasBikeSpeedSensor());

    settings.setActivity("run");
    // With "run", the bike sensors are left out and StrideSource is added, while the heart rate
    // source stays.
    assertEquals(List.of("LightSource", "BatterySource", "GpsSource", "TemperatureSource",
        "BleHrmSource", "StrideSource"), sources());
    assertFalse(settings.hasBikeSpeedSensor());

    settings.setCustomizedBoolean("player.expmode", true);
    // Experiential mode drops every paired-sensor source. For "run" only the phone sources remain,
    // and for "bike" MockBikeSource follows them as the fifth entry.
    assertEquals(List.of("LightSource", "BatterySource", "GpsSource", "TemperatureSource"), sources());
    settings.setActivity("bike");
    assertEquals("MockBikeSource", sources().get(4));
    assertEquals(5, sources().size());
  }

  @Test
  public void resetSensorsKeepsTheProfileAndResetClearsIt() {
    settings.setCustomizedString("player.weight", "70");
    settings.setHeartRate("1234", DeviceInfo.Radio.ANT);
    // resetSensors clears the pairings but keeps the custom profile keys, whereas reset clears
    // both.
    settings.resetSensors();
    assertFalse(settings.isPaired("1234"));
    assertEquals("70", settings.getCustomizedString("player.weight"));
    settings.reset();
    assertEquals("", settings.getCustomizedString("player.weight"));
  }

  @Test
  public void unknownActivityIsRefusedAndTheOldOneKept() {
    settings.setActivity("run");
    try {
      // An unknown activity throws a RuntimeException. The following check shows that "run" stayed
      // in effect.
      settings.setActivity("ski");
      fail();
    } catch (RuntimeException expected) {
    }
    assertTrue(sources().contains("StrideSource"));
    settings.setActivity("bike");
  }
}
