/*
 * Tests DeviceScanner's BLE and ANT+ discovery and its dependency prompts on a Robolectric
 * activity. scanner() turns on BLE support and the adapter before building the scanner, and routes
 * found and updated devices into two lists. advertise() feeds raw advertising data to the
 * scanner's registered LE scan callback. BLE tests check which advertisements are reported and
 * what a later GATT session reads. ANT+ tests put devices in range and feed plugin data, and the
 * prompt tests count the notifications posted for missing or old ANT apps.
 */
package com.galvabex.sport.signals;

import static com.galvabex.sport.signals.hal.BleUUID.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.galvabex.sport.signals.hal.DeviceInfo;
import com.galvabex.sport.signals.hal.DeviceReceiver;
import com.galvabex.sport.signals.hal.DeviceScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceScannerTest {
  private static final String ADDR = "00:11:22:33:44:55";
  /**
   * One AD structure: length 3, type 0x03 (complete list of 16-bit service UUIDs), then 0x180d,
   * the heart-rate service, stored little-endian.
   */
  private static final byte[] ADV_HRM16 = {3, 0x03, 0x0d, 0x18};
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final BluetoothAdapter adapter =
      ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
  private final List<DeviceInfo> found = new ArrayList<>();
  private final List<DeviceInfo> updated = new ArrayList<>();
  private DeviceScanner scanner;

  {
    // The in-range ANT devices are static, so they are cleared each time a test instance is
    // created.
    AntPluginPcc.clearRange();
  }

  /**
   * The BLE feature and an enabled adapter are set before the constructor runs, so the scanner is
   * built with BLE available.
   */
  private DeviceScanner scanner() {
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(adapter).setEnabled(true);
    scanner = new DeviceScanner(activity);
    scanner.setDeviceScanReceiver(new DeviceReceiver() {
      public void onDeviceFound(DeviceInfo info) { found.add(info); }
      public void onDeviceUpdate(DeviceInfo info) { updated.add(info); }
    });
    return scanner;
  }

  /**
   * versionName is "v" plus the code, so the version getters can be checked against strings such
   * as "v41200".
   */
  private void install(String pkg, int versionCode) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.versionCode = versionCode;
    info.versionName = "v" + versionCode;
    shadowOf(activity.getPackageManager()).installPackage(info);
  }

  /**
   * Sets the ANT feature and installs both ANT apps at the versions the prompt test treats as
   * needing no prompt.
   */
  private void antReady() {
    shadowOf(activity.getPackageManager()).setSystemFeature(AntSupportChecker.FEATURE_ANT, true);
    install("com.dsi.ant.service.socket", 41200);
    install("com.dsi.ant.plugins.antplus", 30400);
  }

  /**
   * getSingleLeScanCallback expects exactly one registered callback, so a scan must be running;
   * idle then delivers what the scanner posted.
   */
  private void advertise(String address, int rssi, byte... adv) {
    shadowOf(adapter).getSingleLeScanCallback()
        .onLeScan(new Peripheral(address).device, rssi, adv);
    Host.idle();
  }

  @Test
  public void bleDeviceFoundThenItsDetailsRead() {
    // Saving this address as the heart-rate device makes the found entry paired.
    new Settings(activity).setHeartRate(ADDR, DeviceInfo.Radio.BLE);
    Peripheral hrm = new Peripheral(ADDR)
        .service(SVC_GENERIC_ACCESS, CHR_DEVICE_NAME, CHR_APPEARANCE)
        .service(SVC_DEVICE, CHR_SERIAL_NUM, CHR_FIRMWARE_REV, CHR_HARDWARE_REV, CHR_SOFTWARE_REV, CHR_MANUFACTURER)
        .service(SVC_BATTERY, CHR_BATTERY_LEVEL)
        .value(CHR_DEVICE_NAME, "Strap".getBytes())
        .value(CHR_APPEARANCE, (byte) 0x00, (byte) 0x00)
        .value(CHR_SERIAL_NUM, "S1".getBytes())
        .value(CHR_FIRMWARE_REV, "1.2".getBytes())
        .value(CHR_HARDWARE_REV, "H".getBytes())
        .value(CHR_SOFTWARE_REV, "S".getBytes())
        .value(CHR_MANUFACTURER, "Acme".getBytes())
        .value(CHR_BATTERY_LEVEL, (byte) 77);
    scanner().startScan(20);
    advertise(ADDR, -60, ADV_HRM16);
    assertEquals(1, found.size());
    assertEquals(DeviceInfo.Type.HRM, found.get(0).getType());
    assertEquals(-60, found.get(0).getRssi());
    assertTrue(found.get(0).isPaired());

    // The details are read later, in a GATT session of their own that hrm.connect() completes once
    // the looper has run on for 15 s.
    Host.idleFor(15000);
    hrm.connect();
    DeviceInfo detail = updated.get(0);
    assertEquals("Strap", detail.getName());
    assertEquals("1.2", detail.getFirmwareVer());
    assertEquals("Acme", detail.getManufacturer());
    assertEquals(77, detail.getBattery());
    // The session closes its GATT once the reads are done.
    assertTrue(shadowOf(hrm.gatt()).isClosed());
  }

  @Test
  public void appearanceAddsItsReadsAndTheLastReadEndsTheSession() {
    // Appearance bytes 0x41, 0x03 form 0x0341 little-endian, and with it a body location read is
    // queued after the battery read.
    Peripheral hrm = new Peripheral(ADDR)
        .service(SVC_GENERIC_ACCESS, CHR_DEVICE_NAME, CHR_APPEARANCE)
        .service(SVC_BATTERY, CHR_BATTERY_LEVEL)
        .service(SVC_HRM, CHR_BODY_LOCATION)
        .value(CHR_DEVICE_NAME, "Strap".getBytes())
        .value(CHR_APPEARANCE, (byte) 0x41, (byte) 0x03)
        .value(CHR_BATTERY_LEVEL, (byte) 77)
        .value(CHR_BODY_LOCATION, (byte) 1);
    scanner().startScan(20);
    advertise(ADDR, -60, ADV_HRM16);
    Host.idleFor(15000);
    hrm.connect();
    // serial, revisions and manufacturer are missing: each denied access waits 250 ms
    Host.idleFor(1000);
    // Five denied reads × 250 ms = 1250 ms, so nothing is reported at 1000 ms and the update
    // arrives by 1250 ms.
    assertEquals(List.of(), updated);
    Host.idleFor(250);
    assertEquals(77, updated.get(0).getBattery());
    // A missing manufacturer characteristic leaves the text "(N/A)".
    assertEquals("(N/A)", updated.get(0).getManufacturer());
    // the body location, queued after the battery, was read last
    assertArrayEquals(new byte[] {1}, shadowOf(hrm.gatt()).getLatestReadBytes());
  }

  @Test
  public void advertisingDataRules() {
    scanner().startScan(20);
    // a 128-bit CSC service
    byte[] csc128 = new byte[18];
    // Length 17 covers the type byte plus the 16 UUID bytes copied in after it; type 0x07 marks a
    // complete list of 128-bit UUIDs.
    csc128[0] = 17;
    csc128[1] = 0x07;
    byte[] uuid = {(byte) 0xfb, 0x34, (byte) 0x9b, 0x5f, (byte) 0x80, 0, 0, (byte) 0x80, 0, 0x10, 0, 0, 0x16, 0x18, 0, 0};
    System.arraycopy(uuid, 0, csc128, 2, 16);
    advertise("00:00:00:00:00:01", -50, csc128);
    // HRM and PWR in one field: PWR is taken
    advertise("00:00:00:00:00:02", -50, (byte) 5, (byte) 0x02, (byte) 0x0d, (byte) 0x18, (byte) 0x18, (byte) 0x18);
    // a field cut short keeps what came before it
    advertise("00:00:00:00:00:03", -50, (byte) 3, (byte) 0x03, (byte) 0x0d, (byte) 0x18, (byte) 9, (byte) 0x03, (byte) 0x16);
    // nothing accepted: not reported
    advertise("00:00:00:00:00:04", -50, (byte) 3, (byte) 0x03, (byte) 0x0f, (byte) 0x18);
    // reported once a scan
    advertise("00:00:00:00:00:01", -40, csc128);

    assertEquals(3, found.size());
    assertEquals(DeviceInfo.Type.CSC, found.get(0).getType());
    assertEquals(DeviceInfo.Type.PWR, found.get(1).getType());
    assertEquals(DeviceInfo.Type.HRM, found.get(2).getType());
    assertFalse(found.get(0).isPaired());

    // Taken while the scan still has it registered. After 15 s of looper time, a new HRM
    // advertisement through it is no longer reported.
    BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
    Host.idleFor(15000);
    callback.onLeScan(new Peripheral("00:00:00:00:00:05").device, -50, ADV_HRM16);
    Host.idle();
    assertEquals(3, found.size());
  }

  @Test
  public void closeStopsARunningScan() {
    scanner().startScan(20);
    scanner.close();
    // close must unregister the scan callback.
    assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
  }

  @Test
  public void antDeviceFoundWithRssiManufacturerAndBattery() {
    antReady();
    // Device numbers become 4-digit lowercase hex ids, so 0x00ab appears as "00ab".
    AntPluginPcc.putInRange(DeviceType.HEARTRATE, 0x1234, -45);
    AntPluginPcc.putInRange(DeviceType.BIKE_SPDCAD, 0x00ab, -55);
    scanner().startScan(20);
    assertTrue(scanner.isAntAvailable());
    assertTrue(scanner.isAvailable());
    assertEquals("v41200", scanner.getAntRadioServiceVersion());
    assertEquals("v30400", scanner.getAntPlusPluginsVersion());
    // Two seconds of looper time is enough for the ANT search to report both devices, in the order
    // they were put in range.
    Host.idleFor(2000);

    assertEquals(2, found.size());
    assertEquals("1234", found.get(0).getId());
    assertEquals(DeviceInfo.Radio.ANT, found.get(0).getRadio());
    assertEquals("00ab", found.get(1).getId());
    assertEquals(DeviceInfo.Type.CSC, found.get(1).getType());
    assertEquals(-45, found.get(0).getRssi());

    EnumSet<EventFlag> none = EnumSet.noneOf(EventFlag.class);
    AntPluginPcc.granted(AntPlusHeartRatePcc.class, 0x1234)
        .receiver(AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver.class)
        .onNewManufacturerAndSerial(0, none, 1, 99);
    AntPluginPcc.granted(AntPlusBikeCadencePcc.class, 0x00ab)
        .receiver(AntPlusBikeSpdCadCommonPcc.IBatteryStatusReceiver.class)
        .onNewBatteryStatus(0, none, BigDecimal.ONE, BatteryStatus.GOOD);
    Host.idle();
    assertEquals("Garmin", found.get(0).getManufacturer());
    assertEquals(80, found.get(1).getBattery());

    scanner.close();
  }

  @Test
  public void antUnavailableWithoutItsApps() {
    // With only the plugin app, the device counts as ANT compatible. Without the radio service
    // app, ANT is not available and that app's version is null.
    shadowOf(activity.getPackageManager()).setSystemFeature(AntSupportChecker.FEATURE_ANT, true);
    install("com.dsi.ant.plugins.antplus", 30400);
    scanner();
    assertTrue(scanner.isAntCompatible());
    assertFalse(scanner.isAntAvailable());
    assertNull(scanner.getAntRadioServiceVersion());
  }

  private List<Notification> prompts() {
    // Prompts are posted later, so the looper runs 1 s first; the list holds every notification
    // posted so far.
    Host.idleFor(1000);
    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getAllNotifications();
  }

  private void checkDependencies() {
    scanner().checkDependencies(android.R.drawable.stat_notify_error, android.R.string.ok,
        android.R.string.cancel, android.R.string.yes, android.R.string.no);
  }

  @Test
  public void installPromptsLeadToTheStore() {
    shadowOf(activity.getPackageManager()).setSystemFeature(AntSupportChecker.FEATURE_ANT, true);
    // 30399 is one below the plugin version antReady installs, and this test expects a prompt for
    // it as well as for the absent radio service app.
    install("com.dsi.ant.plugins.antplus", 30399);
    checkDependencies();
    List<Notification> prompts = prompts();
    assertEquals(2, prompts.size());
    // Each prompt opens the store page of its own package, radio service first.
    assertEquals("market://details?id=com.dsi.ant.service.socket",
        shadowOf(prompts.get(0).contentIntent).getSavedIntent().getDataString());
    assertEquals("market://details?id=com.dsi.ant.plugins.antplus",
        shadowOf(prompts.get(1).contentIntent).getSavedIntent().getDataString());
  }

  @Test
  public void noPromptWithoutAntOrWhenUpToDate() {
    // Without the ANT feature nothing is prompted. With the feature and both apps installed still
    // nothing is, so the count stays at 0 overall.
    checkDependencies();
    assertEquals(0, prompts().size());
    antReady();
    checkDependencies();
    assertEquals(0, prompts().size());
  }
}
