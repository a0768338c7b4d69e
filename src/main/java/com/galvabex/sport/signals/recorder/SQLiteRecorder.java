/*
 * Records signals from sources into a new SQLite file. The file holds one table per signal type
 * plus an info key/value table, and it is gzipped once every source that turned on has turned off.
 * The constructor creates the file, the tables and a version row. onRecord picks an INSERT builder
 * by the Bundle's TYPE and runs it under a lock on the database object. onTurnOn and onTurnOff
 * keep a count of active sources; when the count returns to zero, onTurnOff closes the database,
 * removes the journal, writes a ".gz" copy and deletes the uncompressed file.
 */
package com.galvabex.sport.signals.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.galvabex.sport.signals.SignalBuilder;
import com.galvabex.sport.signals.Utils;
import com.galvabex.sport.signals.source.ISignalSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

@SuppressLint("DefaultLocale")
public class SQLiteRecorder implements ISignalRecorder {
	private static final String TAG = "SQLiteRecorder";
	/**
	 * Counts turn-ons minus turn-offs; a failed turn-on leaves it unchanged. The database is
	 * closed and compressed only when a turn-off brings it back to zero.
	 */
	private int mDeviceCount = 0;
	private File mDbFile;
	/**
	 * Null when the file could not be created, and again after the final turn-off, so every write
	 * path checks it first.
	 */
	private SQLiteDatabase mDb;

	// schemas
	private static final String SCHEMA_INFO = "CREATE TABLE info (" +
			"key   VARCHAR(50)," +
			"value VARCHAR(255))";
	/**
	 * Column order matters: getInsertSQL gives no column names, so each values array must list its
	 * fields in exactly the order of its table here.
	 */
	private static final String SCHEMA_HEART_RATE = "CREATE TABLE heart_rate (" +
			"dt       DATETIME," +
			"bpm      INTEGER," +
			"calories DOUBLE," +
			"count    INTEGER)";
	private static final String SCHEMA_LOCATION = "CREATE TABLE location (" +
			"dt    DATETIME," +
			"lat   DOUBLE," +
			"lng   DOUBLE," +
			"alt   DOUBLE," +
			"speed DOUBLE)";
	private static final String SCHEMA_SPEED = "CREATE TABLE bike_speed (" +
			"dt       DATETIME," +
			"speed    INTEGER," +
			"distance DOUBLE," +
			"rev      INTEGER)"; 
	private static final String SCHEMA_CADENCE = "CREATE TABLE bike_cadence (" +
			"dt      DATETIME," +
			"cadence INTEGER," +
			"rev     INTEGER)";
	private static final String SCHEMA_BIKE_POWER = "CREATE TABLE bike_power (" +
			"dt     DATETIME," + 
			"power  DOUBLE)";
	private static final String SCHEMA_STRIDE = "CREATE TABLE stride (" +
			"dt    DATETIME," +
			"spm   DOUBLE," +
			"count INTEGER)";
	
	public SQLiteRecorder(Context context) {
		// A null file leaves mDb null, so setInfo and onRecord later return without writing.
		mDbFile = Utils.createUniqueFile(context, "track", "sqlite");
		if (mDbFile != null) {
			mDb = SQLiteDatabase.openDatabase(
					mDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
			if (mDb == null) return;
			
			// 建立表格結構
			mDb.execSQL(SCHEMA_INFO);
			mDb.execSQL(SCHEMA_HEART_RATE);
			mDb.execSQL(SCHEMA_LOCATION);
			mDb.execSQL(SCHEMA_SPEED);
			mDb.execSQL(SCHEMA_CADENCE);
			mDb.execSQL(SCHEMA_BIKE_POWER);
			mDb.execSQL(SCHEMA_STRIDE);
			
			// 把版本號記入 info 中
			setInfo("core.version", Utils.getVersion());
		} else {
			Log.e(TAG, "開啟資料庫失敗");
		}
	}

	/**
	 * Adds one row to the info table. A null key or value, or no database, writes nothing. It
	 * locks the same object as onRecord, so it cannot interleave with signal inserts.
	 */
	private void setInfo(String key, String value) {
		if (mDb == null) return;
		if ( (key != null) && (value != null)) {
			// 確保只有一條執行緒會操作這個 mDb
			synchronized (mDb) {
				// key/value 加上雙引號
				String[] values = {String.format("\"%s\"", key), String.format("\"%s\"", value)};
				// add into info table
				String sql = getInsertSQL("info", values);
				// execute
				mDb.execSQL(sql);
			}
		}
	}

	@Override
	public void onRecord(ISignalSource sender, Bundle signal) {
		// mDb is null before the database opens and after the last turn-off; signals arriving then
		// are dropped. It is read once, since onTurnOff may set it to null meanwhile.
		final SQLiteDatabase db = mDb;
		if (db == null) return;
		
		// 確保只有一條執行緒會操作這個 mDb
		synchronized (db) {
			// onTurnOff closes the database while holding this same lock, so the database may
			// already be closed by the time the lock is acquired.
			if (!db.isOpen()) return;
			
			String sql = null;
			 
			// get signal type
			int type = signal.getInt("TYPE", 0);
			switch (type) {
			case SignalBuilder.TYPE_HEART_RATE:
				sql = getHeartRateSQL(signal);
				break;
			case SignalBuilder.TYPE_CADENCE:
				sql = getBikeCadenceSQL(signal);
				break;
			case SignalBuilder.TYPE_SPEED:
				sql = getBikeSpeedSQL(signal);
				break;
			case SignalBuilder.TYPE_STRIDE:
				sql = getStrideSQL(signal);
				break;
			case SignalBuilder.TYPE_POWER:
				sql = getBikePowerSQL(signal);
				break;
			case SignalBuilder.TYPE_POSITION:
				sql = getPositionSQL(signal);
				break;
			}

			// execute SQL
			if (sql != null) {
				db.execSQL(sql);
			}
		}
	}
	
	@Override
	public void onTurnOn(ISignalSource sender) {
		// turn count ++
		mDeviceCount++;
	}

	@Override
	public void onTurnOnFailed(ISignalSource sender) {
	}

	@Override
	public void onTurnOff(ISignalSource sender) {
		// turn count --;
		mDeviceCount--;
		// With two sources on, the first turn-off leaves the count at 1 and the database open;
		// only the second one closes and compresses it.
		if (mDeviceCount == 0) {
			if (mDb == null) return;
			synchronized (mDb) {
				mDb.close();
			}
			// Cleared after the close so that later onRecord and setInfo calls see null and return
			// early.
			mDb = null;
			
			// The journal is removed so that only the database file itself gets compressed.
			File jFile = new File(mDbFile.getAbsolutePath() + "-journal");
			if (jFile.exists()) {
				jFile.delete();
			}
			
			try {
				// 把資料庫使用 gzip 壓縮
				final int BUF_SIZE = 4096;
				byte[] buf = new byte[BUF_SIZE];
				int read_len;
				
				FileInputStream sqis = new FileInputStream(mDbFile);
				OutputStream gzos = new GZIPOutputStream(new FileOutputStream(mDbFile.getAbsolutePath() + ".gz"));
				try {
					// read returns -1 at end of file; each chunk of up to 4096 bytes is written as
					// soon as it is read.
					while ((read_len = sqis.read(buf)) > -1) {
						gzos.write(buf, 0, read_len);
					}
				} finally {
					sqis.close();
					gzos.close();
				}
				
				// The uncompressed file is deleted only if copying finished without an
				// IOException; on failure the exception is swallowed and the ".sqlite" file stays.
				mDbFile.delete();
			} catch (IOException ioe) {}
		}
	}
	
	/**
	 * The date-time goes in single quotes as an SQL string literal, while the numbers go in
	 * unquoted. CALORIES is read as an int even though its column is DOUBLE.
	 */
	private String getHeartRateSQL(Bundle signal) {
		String[] values = {
				// dt
				String.format("'%s'", Utils.getDateTimeString()),
				// rate
				Integer.toString(signal.getInt("RATE")),
				// calories
				Integer.toString(signal.getInt("CALORIES")),
				// count
				Integer.toString(signal.getInt("COUNT"))
		};
		return getInsertSQL("heart_rate", values);
	}
	
	private String getPositionSQL(Bundle signal) {
		String[] values = {
			// dt
			String.format("'%s'", Utils.getDateTimeString()),
			// lat
			Double.toString(signal.getDouble("LAT")),
			// lng
			Double.toString(signal.getDouble("LNG")),
			// alt
			Double.toString(signal.getDouble("ALT")),
			// speed
			Double.toString(signal.getDouble("KMHR"))
		};
		return getInsertSQL("location", values);
	}
	
	/**
	 * The int values are written as double text, so an SPM of 90 becomes "90.0".
	 */
	private String getStrideSQL(Bundle signal) {
		String[] values = {
			// dt
			String.format("'%s'", Utils.getDateTimeString()),
			// spm
			Double.toString(signal.getInt("SPM")),
			// count
			Double.toString(signal.getInt("COUNT"))
		};
		return getInsertSQL("stride", values);
	}

	/**
	 * Speed is truncated to whole km/h, so 23.7 is stored as 23, while distance keeps its
	 * fraction.
	 */
	private String getBikeSpeedSQL(Bundle signal) {
		String[] values = {
			// dt
			String.format("'%s'", Utils.getDateTimeString()),
			// speed
			Integer.toString((int)signal.getDouble("KMHR")),
			// distance
			Double.toString(signal.getDouble("KM")),
			// rev
			Long.toString(signal.getLong("REV")),
		};
		return getInsertSQL("bike_speed", values);
	}

	private String getBikeCadenceSQL(Bundle signal) {
		String[] values = {
			// dt
			String.format("'%s'", Utils.getDateTimeString()),
			// rpm
			Integer.toString(signal.getInt("RPM")),
			// rev
			Long.toString(signal.getLong("REV"))
		};
		return getInsertSQL("bike_cadence", values);
	}
	
	/**
	 * A signal without WATT stores a power of 0.
	 */
	private String getBikePowerSQL(Bundle signal) {
		String[] values = {
			// dt
			String.format("'%s'", Utils.getDateTimeString()),
			// power
			Double.toString(signal.getDouble("WATT", 0))
		};
		return getInsertSQL("bike_power", values);
	}
	
	/**
	 * For example, table "stride" with values {"'t'", "90.0", "12.0"} gives INSERT INTO stride
	 * VALUES('t',90.0,12.0).
	 */
	private String getInsertSQL(String table, String[] values) {
		// 將字串陣列插入資料表格
		return String.format("INSERT INTO %s VALUES(%s)", table, TextUtils.join(",", values));
	}
}
