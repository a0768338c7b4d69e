/*
 * Its update overrides append each delivered value to a list, so tests read the newest with
 * last(). request builds the service once and sends every later command to that instance. idle and
 * idleFor run the main looper, while watch, fix and sent feed or observe the library directly.
 */
package com.galvabex.sport.signals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.galvabex.sport.signals.hal.DeviceInfo;
import com.galvabex.sport.signals.recorder.ISignalRecorder;
import com.galvabex.sport.signals.source.ISignalSource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: plays the caller app. It resets what the library keeps in static fields, drives
 * SignalService through the Robolectric host and keeps what its SignalReceiver hands on.
 */
class Host extends SignalUpdater {
  final Application app = RuntimeEnvironment.getApplication();
  final Settings settings = new Settings(app);
  /**
   * Each list grows in delivery order; the arrays keep several arguments of one call by position.
   */
  final List<SignalService.State> states = new ArrayList<>();
  final List<int[]> heartRates = new ArrayList<>();
  final List<Double> speeds = new ArrayList<>();
  final List<Integer> cadences = new ArrayList<>();
  final List<Double> powers = new ArrayList<>();
  final List<int[]> strides = new ArrayList<>();
  final List<double[]> positions = new ArrayList<>();
  final List<Integer> lights = new ArrayList<>();
  final List<double[]> batteries = new ArrayList<>();
  final List<String> sensorErrors = new ArrayList<>();
  /**
   * Declared after the lists, so they exist before the receiver can deliver into them.
   */
  final SignalReceiver receiver = new SignalReceiver(app, this);
  ServiceController<SignalService> service;

  Host() {
    // Every test uses activity "bike". The static in-range ANT devices are cleared so no test sees
    // another's.
    settings.setActivity("bike");
    AntPluginPcc.clearRange();
  }

  Host request(String request) {
    Intent intent = new Intent(app, SignalService.class).putExtra("Request", request);
    // The first intent also creates the service; later calls reuse that instance.
    if (service == null) {
      service = Robolectric.buildService(SignalService.class, intent).create();
    }
    // Every command goes through startCommand with start id 1, then the looper runs whatever the
    // service posted.
    service.withIntent(intent).startCommand(0, 1);
    idle();
    return this;
  }

  /** What the source tells a recorder: "record", "on", "off" and "failed", in order. */
  static List<String> watch(ISignalSource source) {
    // Filled in the order the source calls its recorders.
    final List<String> calls = new ArrayList<>();
    source.addRecorder(new ISignalRecorder() {
      public void onRecord(ISignalSource s, Bundle b) { calls.add("record"); }
      public void onTurnOn(ISignalSource s) { calls.add("on"); }
      public void onTurnOff(ISignalSource s) { calls.add("off"); }
      public void onTurnOnFailed(ISignalSource s) { calls.add("failed"); }
    });
    return calls;
  }

  static void idle() {
    // Runs every task due now, without moving the clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void idleFor(long millis) {
    // Moves the looper clock ahead by millis and runs delayed tasks as they fall due, such as a 30
    // s reconnect.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** A GPS fix at this place and speed. */
  void fix(double lat, double lng, double alt, float metresPerSecond) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lng);
    location.setAltitude(alt);
    location.setSpeed(metresPerSecond);
    // Every fix carries the same time, 1000.
    location.setTime(1000);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    idle();
  }

  /** Every broadcast signal of this type, in the order sent. */
  List<Bundle> sent(int type) {
    List<Bundle> bundles = new ArrayList<>();
    // Scans every broadcast the app has sent so far. toBundle returns null for intents that carry
    // no signal, and those are skipped.
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      Bundle signal = SignalBuilder.toBundle(intent);
      if (signal != null && signal.getInt(SignalBuilder.I_TYPE) == type) bundles.add(signal);
    }
    return bundles;
  }

  <T> T last(List<T> list) {
    // Returns null on an empty list, so indexing or unboxing the result then throws.
    return list.isEmpty() ? null : list.get(list.size() - 1);
  }

  @Override
  public void updateState(SignalService.State state) {
    states.add(state);
  }

  @Override
  public void updateHeartRate(int rate, int count, int calories) {
    heartRates.add(new int[] {rate, count, calories});
  }

  @Override
  public void updateBikeSpeed(double kmhr, double distance, long wheelRev) {
    speeds.add(kmhr);
  }

  @Override
  public void updateBikeCadence(int rpm, long crankRev) {
    cadences.add(rpm);
  }

  @Override
  public void updateBikePower(double powerWatt) {
    powers.add(powerWatt);
  }

  @Override
  public void updateStride(int spm, int count) {
    strides.add(new int[] {spm, count});
  }

  @Override
  public void updatePosition(double lat, double lng, double alt, double kmhr, long time,
                             double distance) {
    // The time is kept as a double among the other fields.
    positions.add(new double[] {lat, lng, alt, kmhr, time, distance});
  }

  @Override
  public void updateLight(int lux) {
    lights.add(lux);
  }

  @Override
  public void updateBattery(double percent, int level, int scale, int plugged) {
    batteries.add(new double[] {percent, level, scale, plugged});
  }

  @Override
  public void updateSensorError(String devId, DeviceInfo.Type devType) {
    // Stored as "id type", for example an address followed by HRM.
    sensorErrors.add(devId + " " + devType);
  }
}
