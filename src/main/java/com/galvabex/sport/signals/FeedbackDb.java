/*
 * Keeps a process-wide SQLite store of usage feedback: logged messages go to abnormal, the latest
 * value per key to sample, and per-item counters for each calendar period to statistics. init must
 * run first; until it has opened the database, every method that writes returns without effect
 * because isWriteable sees a null handle. All writers share the one static handle and lock on it,
 * so an UPDATE and the changes() check that follows it cannot interleave with another thread.
 * increase splits an interval bit mask into one counter per period, each keyed by that period's
 * start date from getBeginDay.
 */
package com.galvabex.sport.signals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.Calendar;

public final class FeedbackDb {
  private final static String TAG = "FeedbackDb";
  /**
   * Level codes stored in abnormal.level; d, w and e write 5, 3 and 2 respectively.
   */
  private final static int LV_ERROR = 2;
  private final static int LV_WARNING = 3;
  private final static int LV_DEBUG = 5;

  public final static int TYPE_TEXT = 1;
  public final static int TYPE_JSON = 2;

  /**
   * Bit flags that can be OR-ed together for increase, e.g. PER_YMD = 16 + 4 + 1 = 21 selects
   * year, month and day counters.
   */
  public final static int PER_DAY = 1;
  public final static int PER_WEEK = 2;
  public final static int PER_MONTH = 4;
  public final static int PER_QUARTER = 8;
  public final static int PER_YEAR = 16;
  public final static int PER_YMD = PER_YEAR + PER_MONTH + PER_DAY;
  public final static int PER_ALL = PER_YEAR + PER_QUARTER + PER_MONTH + PER_WEEK + PER_DAY;

  /**
   * Shared handle, null until init opens the file; it is also the lock object for every write.
   */
  private static SQLiteDatabase mDb = null;
  /**
   * Set by tee(); after a message is stored, d, w and e also echo it to Logcat.
   */
  private static boolean mTee = false;
  /**
   * Set by debug(); until then d stores nothing.
   */
  private static boolean mDebug = false;

  private final static String SCHEMA_ABNORMAL =
    "CREATE TABLE abnormal (\n" +
      "id      INTEGER PRIMARY KEY,\n" +
      "dt      DATETIME,\n" +
      "tag     VARCHAR(50),\n" +
      "level   INTEGER,\n" +
      "message TEXT\n" +
    ")";

  private final static String SCHEMA_SAMPLE =
    "CREATE TABLE sample (\n" +
      "item  VARCHAR(100) PRIMARY KEY,\n" +
      "type  VARCHAR(20),\n" +
      "data  TEXT,\n" +
      "mtime DATETIME\n" +
    ")";

  private final static String SCHEMA_STATISTICS =
    "CREATE TABLE statistics (\n" +
      "item     VARCHAR(100),\n" +
      "begin    DATE,\n" +
      "interval CHAR(1),\n" +
      "count    INTEGER,\n" +
      "PRIMARY KEY (item,begin,interval)\n" +
    ")";

  /**
   * Returns at once once a handle exists, so repeated calls are cheap; if opening fails mDb stays
   * null and a later call tries again. Version 0 marks a fresh file: the three tables are created
   * and the version set to 1, which is set even when a CREATE throws, so later calls treat the
   * file as built.
   */
  public static void init(Context context) {
    if (mDb != null)
      return;

    mDb = Utils.openExternalDb(context, "ux", "feedback.sqlite");
    if (mDb != null) {
      if (mDb.getVersion() == 0) {
        Log.d(TAG, "未建立使用回饋資料庫");

        try {
          mDb.execSQL(SCHEMA_ABNORMAL);
          mDb.execSQL(SCHEMA_SAMPLE);
          mDb.execSQL(SCHEMA_STATISTICS);
        } catch (SQLiteException ex) {
          Log.e(TAG, ex.getMessage());
        }

        mDb.setVersion(1);
        Log.d(TAG, String.format("現在版本: %d", mDb.getVersion()));
      } else {
        Log.d(TAG, "已建立使用回饋資料庫");
      }
    } else {
      Log.e(TAG, "使用回饋資料庫，建立失敗");
    }
  }

  public static void tee() {
    mTee = true;
  }

  public static void debug() {
    mDebug = true;
  }

  /**
   * Needs both an open database and debug mode; DATETIME() with no argument makes SQLite stamp the
   * row with the current UTC time.
   */
  public static void d(String tag, String message) {
    if (!isWriteable())
      return;

    if (!mDebug)
      return;

    String sql = "INSERT INTO abnormal(dt,tag,level,message) VALUES(DATETIME(),?,?,?)";
    synchronized(mDb) {
      mDb.execSQL(sql, new Object[] { tag, LV_DEBUG, message });
    }

    if (mTee)
      Log.d(tag, message);
  }

  public static void w(String tag, String message) {
    if (!isWriteable())
      return;

    String sql = "INSERT INTO abnormal(dt,tag,level,message) VALUES(DATETIME(),?,?,?)";
    synchronized(mDb) {
      mDb.execSQL(sql, new Object[] { tag, LV_WARNING, message });
    }

    if (mTee)
      Log.w(tag, message);
  }

  public static void e(String tag, String message) {
    if (!isWriteable())
      return;

    String sql = "INSERT INTO abnormal(dt,tag,level,message) VALUES(DATETIME(),?,?,?)";
    synchronized(mDb) {
      mDb.execSQL(sql, new Object[] { tag, LV_ERROR, message });
    }

    if (mTee)
      Log.e(tag, message);
  }

  /**
   * Writes only to Logcat, not the database, naming the class, method and line of the stack
   * trace's top frame, where the NullPointerException was raised.
   */
  @SuppressLint("DefaultLocale")
  public static void e(final String tag, final NullPointerException npe) {
    final StackTraceElement npePoint = npe.getStackTrace()[0];
    final String klass = npePoint.getClassName();
    final String method = npePoint.getMethodName();
    final int line = npePoint.getLineNumber();
    final String msg = String.format("Found NPE @ %s.%s() #%d", klass, method, line);
    Log.e(tag, msg);
  }

  public static void sample(String item, String data) {
    sample(item, TYPE_TEXT, data);
  }

  /**
   * Upsert keyed by item: the row is updated in place and only inserted when the UPDATE touched
   * nothing. Any type other than TYPE_TEXT is stored as "json".
   */
  public static void sample(String item, int type, String data) {
    if (!isWriteable())
      return;

    final String typeName = type == TYPE_TEXT ? "text" : "json";
    String sql = "UPDATE sample SET type=?, data=?, mtime=DATETIME() WHERE item=?";
    synchronized(mDb) {
      mDb.execSQL(sql, new Object[] { typeName, data, item });
      // Must stay inside the lock: changes() reports the last statement on the connection, so
      // another thread's write in between would skew the count.
      if (affectedRows() == 0) {
        sql = "INSERT INTO sample(item,type,data,mtime) VALUES(?,?,?,DATETIME())";
        mDb.execSQL(sql, new Object[] { item, typeName, data });
      }
    }
  }

  /**
   * Each set bit bumps its own counter; e.g. PER_YMD (21) updates the "D", "M" and "Y" rows for
   * today, and 0 or unknown bits do nothing.
   */
  public static void increase(String item, int interval) {
    if (!isWriteable())
      return;

    if ((interval & PER_DAY) != 0)
      increaseSingle(item, getBeginDay(PER_DAY), "D");

    if ((interval & PER_WEEK) != 0)
      increaseSingle(item, getBeginDay(PER_WEEK), "W");

    if ((interval & PER_MONTH) != 0)
      increaseSingle(item, getBeginDay(PER_MONTH), "M");

    if ((interval & PER_QUARTER) != 0)
      increaseSingle(item, getBeginDay(PER_QUARTER), "Q");

    if ((interval & PER_YEAR) != 0)
      increaseSingle(item, getBeginDay(PER_YEAR), "Y");
  }

  private static boolean isWriteable() {
    if (mDb == null)
      return false;

    if (!mDb.isOpen())
      return false;

    return true;
  }

  /**
   * SQLite's changes() gives the rows modified by the most recent INSERT, UPDATE or DELETE on this
   * connection; yields 0 if the query returns no row.
   */
  private static int affectedRows() {
    Cursor cursor = null;
    int affectedRowCount = 0;

    try {
      cursor = mDb.rawQuery("SELECT changes() AS affected_rows", null);
      if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
        affectedRowCount = cursor.getInt(cursor.getColumnIndex("affected_rows"));
      }
    } finally {
      if (cursor != null) cursor.close();
    }
    return affectedRowCount;
  }

  /**
   * Works on the device's current local time and default calendar and returns the first day of the
   * period containing today, formatted by Utils.getDateString.
   */
  private static String getBeginDay(int interval) {
    final Calendar cal = Calendar.getInstance();

    switch (interval) {
    case PER_WEEK:
      // weeks begin on Monday
      final int wday = cal.get(Calendar.DAY_OF_WEEK);
      // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so (wday+5)%7 is days since Monday: Wednesday
      // gives 9%7=2, stepping back two days; Sunday gives 6.
      cal.add(Calendar.DAY_OF_MONTH, -((wday + 5) % 7));
      break;

    case PER_MONTH:
      // Steps back to the 1st, e.g. the 17th adds -16.
      cal.add(Calendar.DAY_OF_MONTH, 1 - cal.get(Calendar.DAY_OF_MONTH));
      break;

    case PER_QUARTER:
      // MONTH is zero-based, so May (4) is 1 month into its quarter. Going to the 1st before
      // stepping back a month avoids day clamping: May 1 minus one month gives April 1.
      final int monthInQuarter = cal.get(Calendar.MONTH) % 3;
      cal.add(Calendar.DAY_OF_MONTH, 1 - cal.get(Calendar.DAY_OF_MONTH));
      cal.add(Calendar.MONTH, -monthInQuarter);
      break;

    case PER_YEAR:
      cal.add(Calendar.DAY_OF_YEAR, 1 - cal.get(Calendar.DAY_OF_YEAR));
      break;

    // PER_DAY and any unrecognised value use today's date unchanged.
    case PER_DAY:
    default:
      break;
    }

    return Utils.getDateString(cal);
  }

  /**
   * One counter row per item, period start and period letter; the first hit in a period inserts
   * count 1.
   */
  private static void increaseSingle(String item, String begin, String interval) {
    String sql = "UPDATE statistics SET count=count+1 WHERE item=? AND begin=? AND interval=?";
    synchronized(mDb) {
      mDb.execSQL(sql, new Object[] { item, begin, interval });
      if (affectedRows() == 0) {
        sql = "INSERT INTO statistics(item,begin,interval,count) VALUES(?,?,?,1)";
        mDb.execSQL(sql, new Object[] { item, begin, interval });
      }
    }
  }
}
