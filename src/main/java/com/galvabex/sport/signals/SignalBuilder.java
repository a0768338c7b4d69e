/*
 * Builds the Bundle payloads that carry sport signals and wraps them in broadcast intents. Each
 * buildXxx method creates a fresh Bundle, tags it with an int under I_TYPE taken from the TYPE_
 * constants, and adds its readings under shared key constants. toIntent puts that Bundle under one
 * private key of an intent with a fixed action, and toBundle and getIntentFilter are the receiving
 * side of the same contract. A sender calls buildXxx and then toIntent; a receiver registers with
 * getIntentFilter, calls toBundle and switches on I_TYPE, as SignalReceiver does.
 */
package com.galvabex.sport.signals;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.galvabex.sport.signals.hal.DeviceInfo;

/** Intent builder to build signal's data, sensor data & service state.
 *
 * <p>Example: build a heart rate intent
 * <pre>
 *     import com.galvabex.sport.signals.SignalBuilder;
 *     ...
 *     Bundle heartRate = SignalBuilder.buildHeartRate(85, 30, 780);
 *     getApplicationContext().sendBroadcast(SignalBuilder.toIntent(heartRate));
 *
 *     </pre></p>
 */

public final class SignalBuilder {
  /**
   * toIntent stores the signal under this key and toBundle reads it back, so both must use this
   * same constant or receivers get null.
   */
  private static final String INTENT_BUNDLE_KEY = "SPORT_SIGNAL";
  /**
   * getIntentFilter matches on this action, so changing it changes which receivers get signals.
   */
  private static final String INTENT_ACTION = "SEND_SIGNAL";

  /**
   * These values are written under I_TYPE and receivers compare against them, so each must stay
   * unique and unchanged once senders and receivers are built against it.
   */
  public static final int TYPE_HEART_RATE = 1;
  public static final int TYPE_CADENCE = 2;
  public static final int TYPE_SPEED = 3;
  public static final int TYPE_STRIDE = 4;
  public static final int TYPE_POWER = 5;
  public static final int TYPE_TORQUE = 6;
  public static final int TYPE_LIGHT = 7;
  public static final int TYPE_BATTERY = 8;
  public static final int TYPE_POSITION = 9;
  public static final int TYPE_DISTANCE = 10;
  public static final int TYPE_TEMPERATURE = 11;
  public static final int TYPE_SHIFTER = 12;
  /**
   * Zero is also the default SignalReceiver passes when it reads I_TYPE, so a bundle with no type
   * lands here and is ignored.
   */
  public static final int TYPE_UNKNOWN = 0;
  public static final int TYPE_SERVICE = 100;
  public static final int TYPE_SENSOR_ERROR = 101;

  /**
   * The key prefix tells the stored type: I_ keys are written with putInt, L_ with putLong, D_
   * with putDouble and S_ with putString. Readers must use the matching getter, because Bundle
   * returns the default for a key that holds another type.
   */
  public static final String I_TYPE = "TYPE", I_RATE = "RATE",
      I_CALORIES = "CALORIES", I_COUNT = "COUNT", I_RPM = "RPM", I_SPM = "SPM",
      I_LUX = "LUX", I_LEVEL = "LV", I_SCALE = "SCALE", I_PLUGGED = "PLUGGED",
      I_FRONT = "FRONT", I_REAR = "REAR";
  public static final String L_TIME = "TIME", L_REV = "REV";
  /**
   * The speed and position builders both write D_KMHR and D_KM, and the heart rate and stride
   * builders both write I_COUNT, so a value's meaning depends on the I_TYPE in the same bundle.
   */
  public static final String D_NM = "NM", D_WATT = "WATT", D_KMHR = "KMHR",
      D_MPH = "MPH", D_PERCENT = "%", D_LATITUDE = "LAT", D_LONGITUDE = "LNG",
      D_ALTITUDE = "ALT", D_KM = "KM", D_CELSIUS = "CELSIUS";

  /**
   * service state, stored with state.toString()
   */
  public static final String S_STATE = "STATE";
  public static final String S_DEVID = "DEVID", S_DEVTYPE = "DEVTYPE";

  /**
   * 建立搏動類型 signal
   *
   * @param rate     heart rate
   * @param count    count
   * @param calories calories
   * @return signal bundle
   */
  public static Bundle buildHeartRate(final int rate, final int count,
      final int calories) {
    Bundle heartRate = new Bundle();
    heartRate.putInt(I_TYPE, TYPE_HEART_RATE);
    heartRate.putInt(I_RATE, rate);
    heartRate.putInt(I_COUNT, count);
    heartRate.putInt(I_CALORIES, calories);
    return heartRate;
  }

  /**
   * 建立踏頻類型 signal。
   *
   * @param rpm      cadence in rpm
   * @param crankRev cumulative crank revolutions
   * @return signal bundle
   */
  public static Bundle buildBikeCadence(final int rpm, final long crankRev) {
    Bundle bikeCadence = new Bundle();
    bikeCadence.putInt(I_TYPE, TYPE_CADENCE);
    bikeCadence.putInt(I_RPM, rpm);
    // The revolution count is stored as a long under L_REV; reading it with getInt would give 0.
    bikeCadence.putLong(L_REV, crankRev);
    return bikeCadence;
  }

  /**
   * 建立時速類型 signal。
   *
   * <p>
   * Extras:
   * <ul>
   * <li>D_KMHR - (double) speed(km/hr)</li>
   * <li>D_KM - (double) distance traveled(km)</li>
   * <li>L_REV - (long) wheelRev</li>
   * </ul>
   * </p>
   *
   * @param kmhr      Km / Hr
   * @param distance  distance traveled
   * @param wheelRev  cumulative wheel revolutions
   * @return signal bundle
   */
  public static Bundle buildBikeSpeed(final double kmhr,
                                      final double distance,
                                      final long wheelRev) {
    Bundle bikeSpeed = new Bundle();
    bikeSpeed.putInt(I_TYPE, TYPE_SPEED);
    bikeSpeed.putDouble(D_KMHR, kmhr);
    bikeSpeed.putDouble(D_KM, distance);
    bikeSpeed.putLong(L_REV, wheelRev);
    return bikeSpeed;
  }

  public static Bundle buildPower(final double powerWatt) {
    Bundle bikePower = new Bundle();
    bikePower.putInt(I_TYPE, TYPE_POWER);
    bikePower.putDouble(D_WATT, powerWatt);
    return bikePower;
  }

  /**
   * 跑步類型 signal。
   *
   * @param spm   steps per minute
   * @param count total steps
   * @return signal bundle
   */
  public static Bundle buildStride(final int spm, final int count) {
    Bundle stride = new Bundle();
    stride.putInt(I_TYPE, TYPE_STRIDE);
    stride.putInt(I_SPM, spm);
    stride.putInt(I_COUNT, count);
    return stride;
  }

  /**
   * 建立座標類型 signal。
   *
   * @param lat      latitude of position
   * @param lng      longitude of position
   * @param alt      altitude of position
   * @param kmhr     speed that mean from last position to current position
   * @param time     event time
   * @param distance total running distance from first position to current position
   * @return signal bundle
   */
  public static Bundle buildPosition(final double lat, final double lng,
                                     final double alt,
                                     final double kmhr, final long time,
                                     final double distance) {
    Bundle position = new Bundle();
    position.putInt(I_TYPE, TYPE_POSITION);
    position.putDouble(D_LATITUDE, lat);
    position.putDouble(D_LONGITUDE, lng);
    position.putDouble(D_ALTITUDE, alt);
    position.putDouble(D_KMHR, kmhr);
    // The time is the only long in a position bundle; the other five readings are doubles.
    position.putLong(L_TIME, time);
    position.putDouble(D_KM, distance);
    return position;
  }

  public static Bundle buildLight(final int lux) {
    Bundle light = new Bundle();
    light.putInt(I_TYPE, TYPE_LIGHT);
    light.putInt(I_LUX, lux);
    return light;
  }

  /**
   * 電池資訊。
   *
   * @param percent percent of battery left
   * @param level   battery level
   * @param scale   battery scale
   * @param plugged AC or USB plugged?
   * @return signal bundle
   */
  public static Bundle buildBattery(final double percent, final int level,
                                    final int scale, final int plugged) {
    Bundle battery = new Bundle();
    battery.putInt(I_TYPE, TYPE_BATTERY);
    battery.putDouble(D_PERCENT, percent);
    battery.putInt(I_LEVEL, level);
    battery.putInt(I_SCALE, scale);
    battery.putInt(I_PLUGGED, plugged);
    return battery;
  }

  /**
   * 服務狀態訊號。
   *
   * @param state service state
   * @return signal bundle
   */
  public static Bundle buildState(final SignalService.State state) {
    Bundle serviceState = new Bundle();
    serviceState.putInt(I_TYPE, TYPE_SERVICE);
    // Stores the constant's name. SignalReceiver turns it back with State.valueOf, so State must
    // keep toString equal to the name. A null state throws NullPointerException here.
    serviceState.putString(S_STATE, state.toString());
    return serviceState;
  }

  /**
   * sensor 錯誤。
   *
   * @param devId   device id
   * @param devType device type
   * @return signal bundle
   */
  public static Bundle buildSensorError(final String devId,
                                        final DeviceInfo.Type devType) {
    Bundle sensorError = new Bundle();
    sensorError.putInt(I_TYPE, TYPE_SENSOR_ERROR);
    sensorError.putString(S_DEVID, devId);
    // The type is stored by toString, and the receiver parses it back with
    // DeviceInfo.Type.valueOf, so both must agree on the constant name. devId is stored as given
    // and may be null.
    sensorError.putString(S_DEVTYPE, devType.toString());
    return sensorError;
  }

  /**
   * 扭力類型 signal。
   *
   * @param torqueNm torque in Newton meters
   * @return signal bundle
   */
  public static Bundle buildTorque(final double torqueNm) {
    Bundle bikeTorque = new Bundle();
    bikeTorque.putInt(I_TYPE, TYPE_TORQUE);
    bikeTorque.putDouble(D_NM, torqueNm);
    return bikeTorque;
  }

  public static Bundle buildTemperature(final double celsius) {
    Bundle temperature = new Bundle();
    temperature.putInt(I_TYPE, TYPE_TEMPERATURE);
    temperature.putDouble(D_CELSIUS, celsius);
    return temperature;
  }

  /**
   * 變速器類型 signal。
   */
  public static Bundle buildBikeShifter(final int front, final int rear) {
    Bundle shifter = new Bundle();
    shifter.putInt(I_TYPE, TYPE_SHIFTER);
    shifter.putInt(I_FRONT, front);
    shifter.putInt(I_REAR, rear);
    return shifter;
  }

  /**
   * 將 Bundle 信號包裝為 intent。
   *
   * @param bundle signal built by SignalBuilder.buildXxx(...).
   * @return intent ready to send
   */
  public static Intent toIntent(Bundle bundle) {
    // No component or package is set, so the broadcast reaches every receiver registered for
    // INTENT_ACTION.
    final Intent intent = new Intent();
    intent.setAction(INTENT_ACTION);
    intent.putExtra(INTENT_BUNDLE_KEY, bundle);
    return intent;
  }

  public static Bundle toBundle(final Intent intent) {
    // Returns null when the intent has no bundle under the key, for example a foreign intent with
    // the same action, so callers must check for null.
    return intent.getBundleExtra(INTENT_BUNDLE_KEY);
  }

  /**
   * intent filter of signal receive intent.
   *
   * @return Intent filter
   */
  public static IntentFilter getIntentFilter() {
    // The filter matches on the action only, with no category or data.
    return new IntentFilter(INTENT_ACTION);
  }

}
