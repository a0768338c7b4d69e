/*
 * Holds one player's profile and sensor pairings in the private SharedPreferences file PLAYER_0
 * and turns them into signal sources. Reads and writes of stored values go through the
 * per-instance mPref, while activity, storage path and notification fields are static, so a change
 * made through any instance is seen by all. getSensors always adds four phone sources, then,
 * outside experience mode, builds heart-rate, speed/cadence, power and stride sources from the
 * stored id and radio pairs, parsing each radio string with Radio.valueOf. Every writer uses
 * commit, so values are on disk when the call returns.
 */
package com.galvabex.sport.signals;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galvabex.sport.signals.hal.DeviceInfo;
import com.galvabex.sport.signals.hal.DeviceInfo.Radio;
import com.galvabex.sport.signals.hal.DeviceInfo.Type;
import com.galvabex.sport.signals.source.ISignalSource;
import com.galvabex.sport.signals.source.MockBikeSource;
import com.galvabex.sport.signals.source.android.BatterySource;
import com.galvabex.sport.signals.source.android.GpsSource;
import com.galvabex.sport.signals.source.android.LightSource;
import com.galvabex.sport.signals.source.android.StrideSource;
import com.galvabex.sport.signals.source.android.TemperatureSource;
import com.galvabex.sport.signals.source.antplus.AntPlusCscSource;
import com.galvabex.sport.signals.source.antplus.AntPlusHrmSource;
import com.galvabex.sport.signals.source.antplus.AntPlusPwrSource;
import com.galvabex.sport.signals.source.ble.BleCscSource;
import com.galvabex.sport.signals.source.ble.BleHrmSource;
import com.galvabex.sport.signals.source.ble.BlePwrSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Settings {
  private static final String TAG = "Settings";
  public static final String DEFAULT_PREFERENCE = "PLAYER_0";

  /**
   * KS_ keys hold strings, even numeric ones (age, weight, rim and tire sizes are parsed with
   * Integer.parseInt); the KB_ key holds a boolean.
   */
  private static final String KS_GENDER = "player.gender";
  private static final String KS_AGE    = "player.age";
  private static final String KS_WEIGHT = "player.weight";
  private static final String KS_RIMDIA = "player.rimdia";
  private static final String KS_TIREDIA = "player.tiredia";
  private static final String KB_EXPMODE = "player.expmode";

  /**
   * Each sensor slot is an id plus the Radio enum's name, written and cleared together.
   */
  private static final String KS_HRM_ID   = "player.hrm.id";
  private static final String KS_HRM_RADIO = "player.hrm.radio";

  private static final String KS_CSC_ID   = "player.csc.id";
  private static final String KS_CSC_RADIO = "player.csc.radio";

  private static final String KS_PWR_ID   = "player.pwr.id";
  private static final String KS_PWR_RADIO = "player.pwr.radio";

  /**
   * Static, so shared by every Settings instance; changed only through setActivity, which limits
   * it to four names.
   */
  private static String mDefaultActivity = "bike";
  private static String mStoragePath = "Sport Signals";

  /**
   * Static notification values returned by the getters; the intent stays null until
   * setNotificationIntent is called.
   */
  private static String mNotificationTitle = "運動訊息蒐集中";
  private static String mNotificationText  = "請按我回到應用程式";
  private static int    mNotificationIcon  = android.R.drawable.btn_star;
  private static PendingIntent mNotificationIntent = null;

  private Context mContext;
  private SharedPreferences mPref;

  public Settings(Context context) {
    mContext = context;
    mPref = mContext.getSharedPreferences(DEFAULT_PREFERENCE, Context.MODE_PRIVATE);
  }

  /**
   * Stores the enum name so getSensors can rebuild it with valueOf; a null radio throws
   * NullPointerException before anything is committed.
   */
  public void setHeartRate(String id, DeviceInfo.Radio radio) {
    mPref.edit()
        .putString(KS_HRM_ID, id)
        .putString(KS_HRM_RADIO, radio.name())
        .commit();
  }

  public void setSpeedCadence(String id, DeviceInfo.Radio radio) {
    mPref.edit()
        .putString(KS_CSC_ID, id)
        .putString(KS_CSC_RADIO, radio.name())
        .commit();
  }

  public void setPower(String id, DeviceInfo.Radio radio) {
    mPref.edit()
        .putString(KS_PWR_ID, id)
        .putString(KS_PWR_RADIO, radio.name())
        .commit();
  }

  /**
   * True when id equals any of the three stored slot ids; a null id never matches.
   */
  public boolean isPaired(String id) {
    if (mPref.getString(KS_HRM_ID, "fuck").equals(id))
      return true;
    if (mPref.getString(KS_CSC_ID, "shit").equals(id))
      return true;
    if (mPref.getString(KS_PWR_ID, "suck").equals(id))
      return true;
    return false;
  }

  public boolean isExperientialMode() {
    return mPref.getBoolean(KB_EXPMODE, false);
  }

  /**
   * Accepts only bike, run, swim or test; anything else throws a RuntimeException and leaves the
   * current activity in place.
   */
  public void setActivity(String activity) {
    final List<String> available = Arrays.asList("bike", "run", "swim", "test");
    if (available.contains(activity)) {
      mDefaultActivity = activity;
    } else {
      throw new RuntimeException(String.format("錯誤的運動類型: %s", activity));
    }
  }

  public void setStoragePath(String path) {
    mStoragePath = path;
  }

  public String getStoragePath() {
    return mStoragePath;
  }

  /**
   * Needs both the bike activity and a stored CSC id; experience mode is not considered here.
   */
  public boolean hasBikeSpeedSensor() {
    if (mDefaultActivity.equals("bike") && !mPref.getString(KS_CSC_ID, "").equals(""))
      return true;
    return false;
  }

  public List<ISignalSource> getSensors() {
    final List<ISignalSource> sensors = new ArrayList<>();

    // 系統感測器
    sensors.add(new LightSource());
    sensors.add(new BatterySource());
    sensors.add(new GpsSource());
    sensors.add(new TemperatureSource());

    // Experience mode skips all paired sensors; only bike gets the mock speed source, other
    // activities keep just the four phone sources.
    if (isExperientialMode()) {
      // 體驗模式，不從穿戴式感測器接收資料，只放出 Mock 速率感測器讀
      if (mDefaultActivity.equals("bike"))
        sensors.add(new MockBikeSource());
    } else {
      // 心率感測器
      String id = mPref.getString(KS_HRM_ID, "");
      if (!id.equals("")) {
        // A stored id with no radio entry makes valueOf("") throw IllegalArgumentException.
        final Radio radio = Radio.valueOf(mPref.getString(KS_HRM_RADIO, ""));
        // Profile values fall back to age 25, weight 65 and male when not stored; a non-numeric
        // stored string throws NumberFormatException.
        final int age = Integer.parseInt(mPref.getString(KS_AGE, "25"));
        final int weight = Integer.parseInt(mPref.getString(KS_WEIGHT, "65"));
        final boolean isMale = mPref.getString(KS_GENDER, "male").equals("male");

        switch (radio) {
          case ANT:
            sensors.add(new AntPlusHrmSource(id, age, weight, isMale));
            break;
          case BLE:
            sensors.add(new BleHrmSource(id, age, weight, isMale));
            break;
        }
      }

      // 車速感測器
      if (mDefaultActivity.equals("bike")) {
        id = mPref.getString(KS_CSC_ID, "");
        if (!id.equals("")) {
          final int rim_dia = Integer.parseInt(mPref.getString(KS_RIMDIA, "622"));
          final int tire_dia = Integer.parseInt(mPref.getString(KS_TIREDIA, "25"));
          // Wheel circumference in metres from the outer diameter (rim plus tire on both sides):
          // defaults give (622 + 25*2) * π / 1000 ≈ 2.111 m.
          final double round = (rim_dia + tire_dia * 2) * Math.PI / 1000;

          Log.d(TAG, String.format("輪圈直徑: %dmm, 胎寬: %dmm, 輪周長: %.3fm",
            rim_dia,
            tire_dia,
            round));

          final Radio radio = Radio.valueOf(mPref.getString(KS_CSC_RADIO, ""));
          switch (radio) {
            case ANT:
              sensors.add(new AntPlusCscSource(id, round));
              break;
            case BLE:
              sensors.add(new BleCscSource(id, round));
              break;
          }
        }

        // 動力計
        id = mPref.getString(KS_PWR_ID, "");
        if (!id.equals("")) {
          final Radio radio = Radio.valueOf(mPref.getString(KS_PWR_RADIO, ""));
          switch (radio) {
            case ANT:
              sensors.add(new AntPlusPwrSource(id));
              break;
            case BLE:
              sensors.add(new BlePwrSource(id));
              break;
          }
        }
      }

      // 步頻感測器
      if (mDefaultActivity.equals("run"))
        sensors.add(new StrideSource());
    }

    return sensors;
  }

  /**
   * Unlike getSensors, ignores activity and experience mode and lists every stored pairing in HRM,
   * CSC, PWR order, each marked paired.
   */
  public List<DeviceInfo> getPairedSensors() {
    final List<DeviceInfo> sensors = new ArrayList<>();
    String id;

    // Heart Rate Metrics
    id = mPref.getString(KS_HRM_ID, "");
    if (!id.equals("")) {
      final Radio radio = Radio.valueOf(mPref.getString(KS_HRM_RADIO, ""));
      final DeviceInfo devInfo = new DeviceInfo(id, radio, Type.HRM);
      devInfo.setPaired(true);
      sensors.add(devInfo);
    }

    // Speed Cadence Metrics
    id = mPref.getString(KS_CSC_ID, "");
    if (!id.equals("")) {
      final Radio radio = Radio.valueOf(mPref.getString(KS_CSC_RADIO, ""));
      final DeviceInfo devInfo = new DeviceInfo(id, radio, Type.CSC);
      devInfo.setPaired(true);
      sensors.add(devInfo);
    }

    // Bicycling Power Metrics
    id = mPref.getString(KS_PWR_ID, "");
    if (!id.equals("")) {
      final Radio radio = Radio.valueOf(mPref.getString(KS_PWR_RADIO, ""));
      final DeviceInfo devInfo = new DeviceInfo(id, radio, Type.PWR);
      devInfo.setPaired(true);
      sensors.add(devInfo);
    }

    return sensors;
  }

  public String getNotificationTitle() {
    return mNotificationTitle;
  }

  public PendingIntent getNotificationIntent() {
    return mNotificationIntent;
  }

  public String getNotificationText() {
    return mNotificationText;
  }

  public int getNotificationIcon() {
    return mNotificationIcon;
  }

  /**
   * Custom keys live in the same file as the profile, so a key that clashes with a player.* name
   * overwrites it, and reset clears them too.
   */
  public void setCustomizedString(String key, String val) {
    mPref.edit().putString(key, val).commit();
  }

  public void setCustomizedBoolean(String key, boolean val) {
    mPref.edit().putBoolean(key, val).commit();
  }

  public void setCustomizedLong(String key, long val) {
    mPref.edit().putLong(key, val).commit();
  }

  /**
   * Missing keys read as "", false or 0 respectively.
   */
  public String getCustomizedString(String key) {
    return mPref.getString(key, "");
  }

  public boolean getCustomizedBoolean(String key) {
    return mPref.getBoolean(key, false);
  }

  public long getCustomizedLong(String key) {
    return mPref.getLong(key, 0L);
  }

  public void setNotificationIcon(int iconId) {
    mNotificationIcon = iconId;
  }

  public void setNotificationTitle(String title) {
    mNotificationTitle = title;
  }

  public void setNotificationText(String text) {
    mNotificationText = text;
  }

  public void setNotificationIntent(PendingIntent intent) {
    mNotificationIntent = intent;
  }

  /**
   * Clears only the six pairing keys; profile values and custom keys remain.
   */
  public void resetSensors() {
    mPref.edit()
      .remove(KS_HRM_ID)
      .remove(KS_HRM_RADIO)
      .remove(KS_CSC_ID)
      .remove(KS_CSC_RADIO)
      .remove(KS_PWR_ID)
      .remove(KS_PWR_RADIO)
      .commit();
  }

  /**
   * Empties the whole preference file; the static activity, storage path and notification fields
   * are untouched.
   */
  public void reset() {
    mPref.edit().clear().commit();
  }

  /**
   * Missing values print as "-"; the experience-mode flag is not included.
   */
  public void dump() {
    Log.d(TAG, "-------------------------");
    Log.d(TAG, String.format("Settings (%s)", DEFAULT_PREFERENCE));
    Log.d(TAG, "-------------------------");
    Log.d(TAG, String.format("%s: %s", KS_AGE, mPref.getString(KS_AGE, "-")));
    Log.d(TAG, String.format("%s: %s", KS_WEIGHT, mPref.getString(KS_WEIGHT, "-")));
    Log.d(TAG, String.format("%s: %s", KS_GENDER, mPref.getString(KS_GENDER, "-")));
    Log.d(TAG, String.format("%s: %s", KS_RIMDIA, mPref.getString(KS_RIMDIA, "-")));
    Log.d(TAG, String.format("%s: %s", KS_TIREDIA, mPref.getString(KS_TIREDIA, "-")));
    Log.d(TAG, String.format("%s: %s", KS_HRM_ID, mPref.getString(KS_HRM_ID, "-")));
    Log.d(TAG, String.format("%s: %s", KS_HRM_RADIO, mPref.getString(KS_HRM_RADIO, "-")));
    Log.d(TAG, String.format("%s: %s", KS_CSC_ID, mPref.getString(KS_CSC_ID, "-")));
    Log.d(TAG, String.format("%s: %s", KS_CSC_RADIO, mPref.getString(KS_CSC_RADIO, "-")));
    Log.d(TAG, String.format("%s: %s", KS_PWR_ID, mPref.getString(KS_PWR_ID, "-")));
    Log.d(TAG, String.format("%s: %s", KS_PWR_RADIO, mPref.getString(KS_PWR_RADIO, "-")));
    Log.d(TAG, "-------------------------");
  }
}
