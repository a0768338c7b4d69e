/*
 * Base callback class for SignalReceiver. Every update method has an empty body, so a subclass
 * overrides only the signals it wants and the rest are ignored. SignalReceiver calls one method
 * per received signal, passing the values read from the bundle. zeroize calls the same methods
 * with zero values and the STOPPED state, so an overriding subclass resets through its normal
 * update path.
 */
package com.galvabex.sport.signals;

import com.galvabex.sport.signals.hal.DeviceInfo;

/**
 * 訊號更新分發器。
 * <p/>
 * 接收 SignalService 廣播的訊號，並依照訊號的種類，做對應的更新動作。
 *
 * @see SignalReceiver
 */

public class SignalUpdater {
  /**
   * 搏動訊號更新。
   *
   * @param rate
   * @param count
   * @param calories
   */
  public void updateHeartRate(final int rate, final int count,
                              final int calories) {
  }

  /**
   * 踏頻訊號更新。
   * <p/>
   * 用轉速格式(rpm)更新。
   *
   * @param rpm      rpm of pedal
   * @param crankRev cumulative cranks
   * @see SignalBuilder#L_REV
   */
  public void updateBikeCadence(final int rpm, final long crankRev) {
  }

  /**
   * 時速訊號更新。
   *
   * @param kmhr     km / hr
   * @param distance cumulative distance
   * @param wheelRev cumulative wheel revolutions
   * @see SignalBuilder#L_REV
   */
  public void updateBikeSpeed(final double kmhr, final double distance,
                              final long wheelRev) {
  }

  /**
   * 踩踏力量更新。
   *
   * @param powerWatt power in watt.
   * @see SignalBuilder#buildPower(double)
   */

  public void updateBikePower(double powerWatt) {
  }

  /**
   * 跑步訊號更新。
   *
   * @param spm   steps per minute
   * @param count cumulative steps
   */
  public void updateStride(int spm, int count) {
  }

  /**
   * 座標訊號更新。
   *
   * @param lat      latitude
   * @param lng      longitude
   * @param alt      altitude
   * @param kmhr     speed that mean from last position to current position
   * @param time     event time
   * @param distance total running distance from first position to current position
   */
  public void updatePosition(final double lat, final double lng,
                             final double alt,
                             final double kmhr, final long time,
                             final double distance) {
  }

  /**
   * 環境光訊號更新。
   *
   * @param lux
   */
  public void updateLight(final int lux) {
  }

  /**
   * 電池資訊。
   *
   * @param percent percent of battery left
   * @param level   battery level
   * @param scale   battery scale
   * @param plugged AC or USB plugged?
   */
  public void updateBattery(double percent, int level, int scale,
                            int plugged) {
  }

  /**
   * 服務狀態更新。
   */
  public void updateState(final SignalService.State state) {
  }

  /**
   * 感應器錯誤狀態更新。
   *
   * @param devId
   * @param devType
   */
  public void updateSensorError(final String devId,
                                final DeviceInfo.Type devType) {
  }

  /**
   * 將所有值透過回調歸零。
   */
  public void zeroize() {
    // These calls are virtual, so an overriding subclass gets these zeros exactly as if a signal
    // had arrived.
    updateHeartRate(0, 0, 0);
    updateBikeCadence(0, 0);
    updateBikeSpeed(0, 0, 0);
    updateBikePower(0);
    updateStride(0, 0);
    updatePosition(0, 0, 0, 0, 0, 0);
    // STOPPED is the state SignalService starts in, so listeners see the same state as before any
    // start.
    updateState(SignalService.State.STOPPED);
  }

}
