/*
 * Shows a caller app's steps. It sets the activity and experiential mode in Settings, registers a
 * SignalReceiver with an updater that overrides only the callbacks it needs, and drives
 * SignalService with START, REFRESH and STOP intents. It then lists the recorded track files. It
 * runs for about three seconds of real time, idling the main looper every 100 ms so that the mock
 * speed and state broadcasts are delivered and printed.
 */
package com.galvabex.sport.signals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * The start: a caller app's part, with Robolectric as the Android host. Not a test; run it with
 * {@code mvn -q test -Dtest=SignalServiceExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalServiceExample {
  @Test
  public void ride() throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    Settings settings = new Settings(app);
    settings.setActivity("bike");
    settings.setCustomizedBoolean("player.expmode", true);

    // Only two callbacks are overridden, so the other SignalUpdater methods need bodies of their
    // own for this to compile.
    new SignalReceiver(app, new SignalUpdater() {
      @Override
      public void updateState(SignalService.State state) {
        System.out.println("state: " + state);
      }

      @Override
      public void updateBikeSpeed(double kmhr, double distance, long wheelRev) {
        System.out.println("speed: " + kmhr + " km/h");
      }
    });

    ServiceController<SignalService> service =
        Robolectric.buildService(SignalService.class, request("START")).create().startCommand(0, 1);
    for (int i = 0; i < 30; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    service.withIntent(request("REFRESH")).startCommand(0, 2);
    service.withIntent(request("STOP")).startCommand(0, 3);
    // REFRESH and STOP run back to back, and this idle then delivers the state broadcasts they
    // queued.
    shadowOf(Looper.getMainLooper()).idle();

    for (File track : Utils.getExternalDir(app, "track").listFiles()) {
      System.out.println("track file: " + track.getName() + " (" + track.length() + " bytes)");
    }
  }

  private static Intent request(String request) {
    // The command name travels in the "Request" extra.
    return new Intent().putExtra("Request", request);
  }
}
