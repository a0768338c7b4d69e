/*
 * Receives signal broadcasts and turns each one into a call on a SignalUpdater. The constructor
 * registers the receiver with the given context for the signal action. onReceive unwraps the
 * Bundle with SignalBuilder.toBundle, switches on its I_TYPE value, reads that type's entries with
 * the same keys the builder wrote, and calls the matching update method. The receiver keeps
 * delivering until close() unregisters it, so the owner must call close() when done.
 */
package com.galvabex.sport.signals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvabex.sport.signals.hal.DeviceInfo;

/**
 * 一個 SignalService 廣播訊號的接收器。
 * <P>
 * 這裡建議獨立 side app 不要直接使用這個接收器。最好是自行實做一個
 * BroadcastReceiver 需求就行了，不需要涵蓋所有種類的訊號。</P>
 *
 * <P>若要使用本接收器：
 *
 * <pre>
 *     SignalReceiver gpsSignalReceiver = new SignalReceiver(
 *             getApplicationContext(), new SignalUpdater() {
 *
 *       public void updatePosition(double lat, double lng, double alt,
 *           double kmhr, long time, double distance) {
 *       ...
 *     });
 *
 * </pre>
 */

public final class SignalReceiver extends BroadcastReceiver {
  private static final String TAG = "SignalReceiver";
  private Context mContext;
  private SignalUpdater mUpdater;

  /**
   * @param context context
   * @param updater updater to process SignalService signals.
   */
  public SignalReceiver(Context context, SignalUpdater updater) {
    // With a null context or updater the fields stay null and nothing is registered, so onReceive
    // is never called and close() does nothing.
    if (context == null) {
      FeedbackDb.e(TAG, "context 沒提供，無法接收廣播");
      return;
    }
    if (updater == null) {
      FeedbackDb.e(TAG, "updater 沒提供，無法接收廣播");
      return;
    }
    mContext = context;
    mUpdater = updater;
    // Registration comes after both fields are set, so the updater is in place before any
    // broadcast can be delivered.
    mContext.registerReceiver(this, SignalBuilder.getIntentFilter());
  }

  /**
   * @see android.content.BroadcastReceiver
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // Intents without the signal bundle give null here and are dropped.
    Bundle signal = SignalBuilder.toBundle(intent);
    if (signal == null)
      return;

    // A missing type reads as 0, which is TYPE_UNKNOWN, and goes to the default branch.
    int type = signal.getInt(SignalBuilder.I_TYPE, 0);

    switch (type) {
      case SignalBuilder.TYPE_HEART_RATE: {
        // Missing entries read as zero rather than failing, so a bundle holding only the type
        // still produces an update of zeros.
        int rate = signal.getInt(SignalBuilder.I_RATE);
        int count = signal.getInt(SignalBuilder.I_COUNT);
        int calories = signal.getInt(SignalBuilder.I_CALORIES);
        mUpdater.updateHeartRate(rate, count, calories);
        break;
      }
      case SignalBuilder.TYPE_CADENCE: {
        int rpm = signal.getInt(SignalBuilder.I_RPM);
        long crankRev = signal.getLong(SignalBuilder.L_REV);
        mUpdater.updateBikeCadence(rpm, crankRev);
        break;
      }
      case SignalBuilder.TYPE_SPEED: {
        double bikeKmhr = signal.getDouble(SignalBuilder.D_KMHR);
        double bikeKm = signal.getDouble(SignalBuilder.D_KM);
        long wheelRev = signal.getLong(SignalBuilder.L_REV);
        mUpdater.updateBikeSpeed(bikeKmhr, bikeKm, wheelRev);
        break;
      }
      case SignalBuilder.TYPE_STRIDE: {
        int spm = signal.getInt(SignalBuilder.I_SPM);
        int stepCount = signal
            .getInt(SignalBuilder.I_COUNT);
        mUpdater.updateStride(spm, stepCount);
        break;
      }
      case SignalBuilder.TYPE_POSITION: {
        double lat = signal.getDouble(SignalBuilder.D_LATITUDE);
        double lng = signal.getDouble(SignalBuilder.D_LONGITUDE);
        double alt = signal.getDouble(SignalBuilder.D_ALTITUDE);
        double gpsKmhr = signal.getDouble(SignalBuilder.D_KMHR);
        long time = signal.getLong(SignalBuilder.L_TIME);
        double gpsKm = signal.getDouble(SignalBuilder.D_KM);
        mUpdater.updatePosition(lat, lng, alt, gpsKmhr, time, gpsKm);
        break;
      }
      case SignalBuilder.TYPE_POWER: {
        double watt = signal.getDouble(SignalBuilder.D_WATT);
        mUpdater.updateBikePower(watt);
        break;
      }
      case SignalBuilder.TYPE_LIGHT: {
        int lux = signal.getInt(SignalBuilder.I_LUX);
        mUpdater.updateLight(lux);
        break;
      }
      case SignalBuilder.TYPE_BATTERY: {
        double percent = signal
            .getDouble(SignalBuilder.D_PERCENT);
        int level = signal.getInt(SignalBuilder.I_LEVEL);
        int scale = signal.getInt(SignalBuilder.I_SCALE);
        int plugged = signal.getInt(SignalBuilder.I_PLUGGED);
        mUpdater.updateBattery(percent, level, scale, plugged);
        break;
      }
      case SignalBuilder.TYPE_SERVICE: {
        // A missing state reads as an empty string, which valueOf rejects like any unknown name,
        // so the signal is dropped without calling the updater.
        String stateName = signal.getString(SignalBuilder.S_STATE, "");
        SignalService.State state;
        try {
          state = SignalService.State.valueOf(stateName);
        } catch (IllegalArgumentException e) {
          break; // not a state that SignalService sends
        }
        mUpdater.updateState(state);
        break;
      }
      case SignalBuilder.TYPE_SENSOR_ERROR: {
        // devId is read with no default, so it may reach the updater as null.
        String devId = signal.getString(SignalBuilder.S_DEVID);
        String typeName = signal.getString(SignalBuilder.S_DEVTYPE, "");
        DeviceInfo.Type devType;
        try {
          devType = DeviceInfo.Type.valueOf(typeName);
        } catch (IllegalArgumentException e) {
          break; // not a device type that SignalService sends
        }
        mUpdater.updateSensorError(devId, devType);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Unregisters from the context saved by the constructor. Call it only once, because Android
   * throws IllegalArgumentException when unregistering a receiver that is no longer registered.
   */
  public void close() {
    if (null == mContext)
      return;
    mContext.unregisterReceiver(this);
  }

}
