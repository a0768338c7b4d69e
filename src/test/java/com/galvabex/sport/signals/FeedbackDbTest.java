/*
 * Checks FeedbackDb's SQLite logging by reading the database file straight back. Every test resets
 * the static state and calls init before logging. It then queries the abnormal, sample and
 * statistics tables through a separate read-only connection, with each row flattened into a
 * pipe-joined string.
 */
package com.galvabex.sport.signals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDbTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private SQLiteDatabase reader;

  /** FeedbackDb keeps its state in static fields; each test starts it afresh. */
  private static void forget() throws ReflectiveOperationException {
    // The field names must match FeedbackDb. mDb goes back to null and both flags to false, the
    // state before init.
    for (String name : new String[] {"mDb", "mTee", "mDebug"}) {
      Field field = FeedbackDb.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, name.equals("mDb") ? null : false);
    }
  }

  @Before
  public void setUp() throws ReflectiveOperationException {
    forget();
  }

  @After
  public void tearDown() throws ReflectiveOperationException {
    // The reader is closed before the reset so the next test opens the file afresh.
    if (reader != null) reader.close();
    forget();
  }

  /**
   * Opens the file under the external "ux" dir only when first needed, after the test has written
   * to it. Each row becomes its column texts joined by |, so numbers and dates compare as strings.
   */
  private List<String> rows(String sql) {
    if (reader == null) {
      File file = new File(Utils.getExternalDir(app, "ux"), "feedback.sqlite");
      reader = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }
    List<String> rows = new ArrayList<>();
    try (Cursor cursor = reader.rawQuery(sql, null)) {
      while (cursor.moveToNext()) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
          row.append(i > 0 ? "|" : "").append(cursor.getString(i));
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }

  @Test
  public void abnormalLogSamplesAndStatistics() {
    FeedbackDb.init(app);
    FeedbackDb.w("Tag", "warned");
    FeedbackDb.e("Tag", "failed");
    FeedbackDb.sample("screen", "{}");
    FeedbackDb.increase("service.start", FeedbackDb.PER_DAY);
    // Warnings are stored at level 3 and errors at level 2, in call order.
    assertEquals(List.of("Tag|3|warned", "Tag|2|failed"),
        rows("SELECT tag,level,message FROM abnormal ORDER BY id"));
    assertEquals(List.of("screen|text|{}"), rows("SELECT item,type,data FROM sample"));
    // PER_DAY gives one row: item, today's date, interval D and count 1.
    assertEquals(List.of("service.start|" + LocalDate.now() + "|D|1"),
        rows("SELECT * FROM statistics"));
  }

  @Test
  public void nothingIsWrittenBeforeInit() {
    // Logged before init, the error is dropped, not held for later.
    FeedbackDb.e("Tag", "lost");
    FeedbackDb.init(app);
    assertEquals(List.of(), rows("SELECT * FROM abnormal"));
  }

  @Test
  public void debugLinesOnlyAfterDebugAndTeeMirrorsThem() {
    FeedbackDb.init(app);
    // Debug lines are stored only after debug(), at level 5. The error given only an exception
    // adds no abnormal row, but with tee() it reaches the log as the second "Tee" entry, starting
    // "Found NPE @ ".
    FeedbackDb.d("Tag", "quiet");
    FeedbackDb.debug();
    FeedbackDb.d("Tag", "stored");
    FeedbackDb.tee();
    FeedbackDb.d("Tee", "mirrored");
    FeedbackDb.e("Tee", new NullPointerException());
    assertEquals(List.of("stored|5", "mirrored|5"), rows("SELECT message,level FROM abnormal ORDER BY id"));
    assertEquals(2, ShadowLog.getLogsForTag("Tee").size());
    assertTrue(ShadowLog.getLogsForTag("Tee").get(1).msg.startsWith("Found NPE @ "));
  }

  @Test
  public void sampleUpdatesItsRow() {
    FeedbackDb.init(app);
    // A second sample of the same item replaces its data. The type defaults to text, and TYPE_JSON
    // stores json.
    FeedbackDb.sample("screen", "a");
    FeedbackDb.sample("screen", "b");
    FeedbackDb.sample("route", FeedbackDb.TYPE_JSON, "[1]");
    assertEquals(List.of("route|json|[1]", "screen|text|b"),
        rows("SELECT item,type,data FROM sample ORDER BY item"));
  }

  @Test
  public void increaseBumpsOneRowPerIntervalFromThePeriodStart() {
    FeedbackDb.init(app);
    // PER_ALL makes one row each for D, M, Q, W and Y at count 1; the second call raises only W
    // and Q to 2.
    FeedbackDb.increase("ride", FeedbackDb.PER_ALL);
    FeedbackDb.increase("ride", FeedbackDb.PER_WEEK | FeedbackDb.PER_QUARTER);
    LocalDate today = LocalDate.now();
    // Quarter start in August: (8 − 1) / 3 * 3 + 1 = 7, so July 1. Weeks begin on Monday, years on
    // January 1 and months on day 1.
    LocalDate quarter = today.withMonth((today.getMonthValue() - 1) / 3 * 3 + 1).withDayOfMonth(1);
    assertEquals(List.of(
        "D|" + today + "|1",
        "M|" + today.withDayOfMonth(1) + "|1",
        "Q|" + quarter + "|2",
        "W|" + today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) + "|2",
        "Y|" + today.withDayOfYear(1) + "|1"),
        rows("SELECT interval,begin,count FROM statistics ORDER BY interval"));
  }
}
