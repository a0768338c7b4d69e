/*
 * Holds small static helpers shared across the app: date and time text, a heart-rate based calorie
 * estimate, files and an SQLite database under app-specific external storage, little-endian
 * unsigned reads from BLE payloads, Bluetooth availability checks, and readable text for bit
 * flags. createUniqueFile and openExternalDb both find their folder through getExternalDir, and
 * createUniqueFile names files with getDateString. The date formatters and the Handler are static,
 * so every caller shares one instance of each.
 */
package com.galvabex.sport.signals;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint({ "DefaultLocale", "NewApi" })
public final class Utils {

    private static final String TAG = "Utils";

    private static final String VERSION = "1.5.8";

    // The date and time formatters use the device's default time zone, unlike DF_ISO_DATETIME.
    private static final DateFormat DF_ISO_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static final DateFormat DF_ISO_TIME = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    // The 'Z' suffix is a quoted literal, so the static block sets UTC to make the printed time
    // actually match that suffix.
    private static final DateFormat DF_ISO_DATETIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
    static { DF_ISO_DATETIME.setTimeZone(TimeZone.getTimeZone("UTC")); }

    // The no-argument Handler binds to the looper of whichever thread first initializes Utils, and
    // every getSharedHandler caller posts to that one looper.
    private static final Handler mHandler = new Handler();

    private Utils() {}

    public static String getVersion() {
        return VERSION;
    }

    public static String getDateString() {
        return DF_ISO_DATE.format(new Date());
    }

    public static String getDateString(Calendar cal) {
        return DF_ISO_DATE.format(cal.getTime());
    }

    // Gives whole days from dsOrg to dsCmp, negative when dsCmp is earlier, rounded so that a 23 or
    // 25 hour day at a daylight saving change still counts as one. Either string failing to parse
    // gives 0.
    public static int getDateDiff(String dsCmp, String dsOrg) {
        int diff = 0;
        try {
            // Both dates parse to local midnights in the same zone, so their difference is a whole
            // number of days apart from any daylight saving shift.
            final long milCmp = DF_ISO_DATE.parse(dsCmp).getTime();
            final long milOrg = DF_ISO_DATE.parse(dsOrg).getTime();
            diff = (int) Math.round((milCmp-milOrg)/86400000.0);
        } catch (ParseException e) {
        }
        return diff;
    }

    public static String getDateTimeString() {
        return DF_ISO_DATETIME.format(new Date());
    }

    public static String getDateTimeString(long timeMillis) {
        return DF_ISO_DATETIME.format(new Date(timeMillis));
    }

    public static String getTimeString() {
        return DF_ISO_TIME.format(new Date());
    }

    // Gives an energy estimate for a span of seconds at a steady heart rate, using separate male
    // and female linear formulas in bpm, weight and age. Zero or negative seconds give 0.0, and
    // nothing clamps the result, so a low bpm can give a negative value.
    public static double getDiffCalories(int bpm, double seconds, int weight, int age, boolean male) {
        double diffCals = 0.0;
        if (seconds > 0.0) {
            // Example: male, bpm 150, weight 70, age 30, 60 seconds gives (-55.0969 + 94.635 +
            // 13.916 + 6.051) / 4.184, which is about 14.22.
            if (male) diffCals = ((-55.0969 + (0.6309 * bpm) + (0.1988 * weight) + (0.2017 * age)) / 4.184) * seconds / 60.0;
            else      diffCals = ((-20.4022 + (0.4472 * bpm) - (0.1263 * weight) + (0.0740 * age)) / 4.184) * seconds / 60.0;
        }
        return diffCals;
    }

    // Returns a new empty file named prefix-today-NNN.ext in the prefix folder of external
    // storage. It returns null when there is no external folder, when creation throws, or when all
    // 1000 numbers are taken.
    public static File createUniqueFile(Context context, String prefix, String ext) {
        String uniqueName, uniqueGzName;
        File extDir, uniqueFile, uniqueGzFile;
        extDir = getExternalDir(context, prefix);
        if (extDir == null) return null;
        String today = Utils.getDateString();
        for (int i=0; i<1000; i++) {
            uniqueName = String.format("%s-%s-%03d.%s", prefix, today, i, ext);
            uniqueFile = new File(extDir, uniqueName);
            uniqueGzName = String.format("%s-%s-%03d.%s.gz", prefix, today, i, ext);
            uniqueGzFile = new File(extDir, uniqueGzName);
            // A number also counts as taken when only its .gz form exists, so a file that was
            // compressed later keeps its number from being reused.
            if (!uniqueFile.exists() && !uniqueGzFile.exists()) {
                try {
                    Log.d(TAG, "create file " + uniqueName);
                    uniqueFile.createNewFile();
                    return uniqueFile;
                } catch (IOException ex) {
                    Log.d(TAG, "cannot create file " + uniqueName);
                    return null;
                }
            }
        }
        return null;
    }

    // Opens or creates the database file name inside folder on external storage. It returns null
    // and logs the message when SQLite throws.
    public static SQLiteDatabase openExternalDb(Context context, String folder, String name) {
        File extDir = getExternalDir(context, folder);
        File dbFile = new File(extDir, name);
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLiteException ex) {
            Log.e(TAG, String.format("Cannot create database: %s", ex.getMessage()));
        }
        return db;
    }

    // Returns the app's external files subfolder dirName, or null when no external storage is
    // available.
    public static File getExternalDir(Context context, String dirName) {
        File extDir = null;
        File[] dirs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dirs = context.getExternalFilesDirs(dirName);
            // Scanning from the end picks the last non-null entry, so a secondary volume is
            // preferred over the primary one whenever it is mounted.
            for (int i=dirs.length-1; i>=0; i--) {
                if (dirs[i] != null) {
                    extDir = dirs[i];
                    break;
                }
            }
        } else {
            extDir = context.getExternalFilesDir(dirName);
        }
        return extDir;
    }

    public static Handler getSharedHandler() {
        return mHandler;
    }

    // Each reader moves the buffer position forward by its width, uses the buffer's byte order,
    // and lifts a negative signed value into the unsigned range. For example, byte 0xFF reads as
    // -1 and becomes 255.
    public static short getUINT8(ByteBuffer buf) {
        short uint8 = buf.get();
        if (uint8 < 0) uint8 += 256;
        return uint8;
    }

    public static int getUINT16(ByteBuffer buf) {
        int uint16 = buf.getShort();
        if (uint16 < 0) uint16 += 65536;
        return uint16;
    }

    public static long getUINT32(ByteBuffer buf) {
        long uint32 = buf.getInt();
        if (uint32 < 0) uint32 += 4294967296L;
        return uint32;
    }

    // Wraps the array without copying and sets little-endian order for the getUINT readers; a null
    // array gives null.
    public static ByteBuffer bytesToBuffer(byte[] bytes) {
        if (bytes != null) {
            return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        }
        return null;
    }

    // Below API 18 this returns false without asking the package manager.
    public static boolean hasBleFeature(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            PackageManager pkMgr = context.getPackageManager();
            if (pkMgr.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return true;
        }
        return false;
    }

    // False when the device has no adapter or Bluetooth is switched off.
    public static boolean isBluetoothOpened(Context context) {
        BluetoothManager btMgr;
        BluetoothAdapter btAdapter;
        btMgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btMgr.getAdapter();
        return btAdapter != null && btAdapter.isEnabled();
    }

    // Lists the set bit positions among bits 0 to 15 and then the value in hex. For example,
    // 0x0005 gives "0,2 (0x0005)".
    public static String flags16ToText(int flags16) {
        StringBuffer sbuf = new StringBuffer();
        int mask = 1;
        for (int i=0; i<16; i++) {
            if ((flags16 & mask) > 0) {
                sbuf.append(',');
                sbuf.append(i);
            }
            mask <<= 1;
        }
        // Drop the leading comma; no bits set gives an empty list
        String bits = sbuf.length() > 0 ? sbuf.substring(1) : "";
        return String.format("%s (0x%04x)", bits, flags16);
    }

    // Works the same way for bits 0 to 31 with a long mask. For example, 0x80000001 gives "0,31
    // (0x80000001)".
    public static String flags32ToText(long flags32) {
        StringBuffer sbuf = new StringBuffer();
        long mask = 1L;
        for (int i=0; i<32; i++) {
            if ((flags32 & mask) > 0) {
                sbuf.append(',');
                sbuf.append(i);
            }
            mask <<= 1;
        }
        // Drop the leading comma; no bits set gives an empty list
        String bits = sbuf.length() > 0 ? sbuf.substring(1) : "";
        return String.format("%s (0x%08x)", bits, flags32);
    }

}
