/*
 * Checks the track files. Each session gets one SQLite file in the external "track" folder, named
 * by date and a three-digit index, with one table per recorded signal type. It is gzipped, with
 * the plain file removed, once the last source has turned off. The first test drives the whole
 * service with simulated ANT+ sensors. The second calls SQLiteRecorder directly, passing null for
 * the source, and counts turn-ons against turn-offs. The third checks that the index skips a name
 * whose gzip already exists.
 */
package com.galvabex.sport.signals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.galvabex.sport.signals.hal.DeviceInfo;
import com.galvabex.sport.signals.recorder.SQLiteRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class TrackRecordingTest {
  private static final EnumSet<EventFlag> NO_FLAGS = EnumSet.noneOf(EventFlag.class);
  private final Host host = new Host();
  private final File folder = Utils.getExternalDir(host.app, "track");

  private File track(int index, String ext) {
    // %03d pads the index, so index 1 gives track-<date>-001.sqlite.
    return new File(folder, String.format("track-%s-%03d.%s", Utils.getDateString(), index, ext));
  }

  /** The rows of a gzipped track's table, all columns but the time, joined by "|". */
  private static List<String> rows(File gz, String table) throws IOException {
    // The gzip is unpacked to a temporary file because SQLiteDatabase opens a file path.
    File db = File.createTempFile("track", ".sqlite");
    try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz))) {
      Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    List<String> rows = new ArrayList<>();
    SQLiteDatabase sqlite = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    try (Cursor cursor = sqlite.rawQuery("SELECT * FROM " + table, null)) {
      while (cursor.moveToNext()) {
        StringBuilder row = new StringBuilder();
        // Column 0 is skipped and the others are joined in order, for example "72|0|0".
        for (int i = 1; i < cursor.getColumnCount(); i++) {
          row.append(i > 1 ? "|" : "").append(cursor.getString(i));
        }
        rows.add(row.toString());
      }
    } finally {
      sqlite.close();
    }
    return rows;
  }

  @Test
  public void sessionRecordedAndGzipped() throws IOException {
    host.settings.setHeartRate("1234", DeviceInfo.Radio.ANT);
    host.settings.setSpeedCadence("1a2b", DeviceInfo.Radio.ANT);
    host.settings.setPower("beef", DeviceInfo.Radio.ANT);
    // Each device is put in range under the number its paired hex id spells, 0x1234 for "1234", so
    // the sources can find their paired sensors.
    AntPluginPcc.putInRange(DeviceType.HEARTRATE, 0x1234, -40);
    AntPluginPcc.putInRange(DeviceType.BIKE_SPDCAD, 0x1a2b, -40);
    AntPluginPcc.putInRange(DeviceType.BIKE_POWER, 0xbeef, -40);
    host.request("START");
    // START opens the track. On an empty folder the first index is 0.
    assertTrue(track(0, "sqlite").exists());

    // This fetches the data receiver that the heart rate source subscribed with on the access
    // granted for device 0x1234. Calling it stands in for the sensor.
    AntPluginPcc.granted(AntPlusHeartRatePcc.class, 0x1234)
        .receiver(AntPlusHeartRatePcc.IHeartRateDataReceiver.class)
        .onNewHeartRateData(0, NO_FLAGS, 72, 0, BigDecimal.ONE, AntPlusHeartRatePcc.DataState.LIVE_DATA);
    Host.idle();
    AntPluginPcc.granted(AntPlusBikeSpeedDistancePcc.class, 0x1a2b)
        .receiver(AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver.class)
        .onNewRawSpeedAndDistanceData(0, NO_FLAGS, new BigDecimal("1.0"), 4);
    Host.idle();
    AntPluginPcc.granted(AntPlusBikeCadencePcc.class, 0x1a2b)
        .receiver(AntPlusBikeCadencePcc.IRawCadenceDataReceiver.class)
        .onNewRawCadenceData(0, NO_FLAGS, new BigDecimal("2.0"), 3);
    Host.idle();
    AntPluginPcc.granted(AntPlusBikePowerPcc.class, 0xbeef)
        .receiver(AntPlusBikePowerPcc.ICalculatedPowerReceiver.class)
        .onNewCalculatedPower(0, NO_FLAGS, AntPlusBikePowerPcc.DataSource.POWER, new BigDecimal("180"));
    // A speed of 2.5 m/s appears in the location row as 2.5 × 3.6 = 9 km/h.
    host.fix(25.5, 121.25, 8, 2.5f);
    host.request("STOP");

    File gz = track(0, "sqlite.gz");
    assertFalse(track(0, "sqlite").exists());
    // a source's later signals send its earlier ones again, so rows may repeat
    assertEquals("72|0|0", rows(gz, "heart_rate").get(0));
    // 4 turns of the default 2.111 m wheel; the first event only sets where counting starts
    assertEquals("0|0.0084446|4", rows(gz, "bike_speed").get(0));
    // The cadence row likewise holds 0 and the count of 3 from its single event.
    assertEquals("0|3", rows(gz, "bike_cadence").get(0));
    assertEquals("180", rows(gz, "bike_power").get(0));
    assertEquals("25.5|121.25|8|9", rows(gz, "location").get(0));
  }

  @Test
  public void eachTypeInItsTableOthersLeftOutGzippedWhenTheLastSourceTurnsOff() throws IOException {
    SQLiteRecorder recorder = new SQLiteRecorder(host.app);
    // Two turn-ons stand for two sources. The first turn-off leaves the file open, and only the
    // second closes and gzips it.
    recorder.onTurnOn(null);
    recorder.onTurnOn(null);
    recorder.onRecord(null, SignalBuilder.buildStride(170, 12));
    recorder.onRecord(null, SignalBuilder.buildLight(300));
    // Light and torque have no table, so they are left out.
    recorder.onRecord(null, SignalBuilder.buildTorque(20));
    // 25.9 km/h is stored as 25.
    recorder.onRecord(null, SignalBuilder.buildBikeSpeed(25.9, 1.5, 700));
    recorder.onTurnOff(null);
    assertTrue(track(0, "sqlite").exists());
    assertFalse(track(0, "sqlite.gz").exists());

    recorder.onTurnOff(null);
    // Once the file is closed, this stride is not recorded, and the table keeps only the earlier
    // row.
    recorder.onRecord(null, SignalBuilder.buildStride(180, 13));
    File gz = track(0, "sqlite.gz");
    assertFalse(track(0, "sqlite").exists());
    assertEquals(List.of("170|12"), rows(gz, "stride"));
    assertEquals(List.of("25|1.5|700"), rows(gz, "bike_speed"));
    // The info table holds a single row that the recorder writes on its own.
    assertEquals(List.of("1.5.8"), rows(gz, "info"));
    for (String table : new String[] {"heart_rate", "location", "bike_cadence", "bike_power"}) {
      assertEquals(List.of(), rows(gz, table));
    }
  }

  @Test
  public void uniqueNameSkipsOneWhoseGzExists() throws IOException {
    // An empty gzip at index 0 makes the constructor choose index 1. The constructor alone creates
    // that file.
    assertTrue(track(0, "sqlite.gz").createNewFile());
    new SQLiteRecorder(host.app);
    assertTrue(track(1, "sqlite").exists());
  }
}
