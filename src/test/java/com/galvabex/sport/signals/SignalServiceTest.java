package com.galvabex.sport.signals;

import static org.junit.Assert.assertEquals;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalServiceTest {
  @Test
  public void startThenStopBroadcastsEachState() {
    Application app = RuntimeEnvironment.getApplication();
    final List<SignalService.State> states = new ArrayList<>();
    new SignalReceiver(app, new SignalUpdater() {
      @Override
      public void updateState(SignalService.State state) {
        states.add(state);
      }
    });
    ServiceController<SignalService> service = Robolectric.buildService(SignalService.class,
        new Intent().putExtra("Request", "START")).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    service.withIntent(new Intent().putExtra("Request", "STOP")).startCommand(0, 2);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(SignalService.State.STARTING, SignalService.State.STARTED,
        SignalService.State.STOPPING, SignalService.State.STOPPED), states);
  }
}
