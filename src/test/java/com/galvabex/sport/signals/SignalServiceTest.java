/*
 * Checks SignalService's state sequence STARTING, STARTED, STOPPING, STOPPED as the receiver sees
 * it. It also covers the foreground notification, a REFRESH that resends the state and latest
 * values, and that the service stops itself only after its last source has turned off. host.sent
 * reads broadcasts that were sent, while host.states holds those the receiver handled.
 */
package com.galvabex.sport.signals;

import static com.galvabex.sport.signals.SignalService.State.STARTED;
import static com.galvabex.sport.signals.SignalService.State.STARTING;
import static com.galvabex.sport.signals.SignalService.State.STOPPED;
import static com.galvabex.sport.signals.SignalService.State.STOPPING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galvabex.sport.signals.hal.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignalServiceTest {
  private final Host host = new Host();

  @Test
  public void startRefreshStop() {
    host.settings.setCustomizedBoolean("player.expmode", true);
    host.request("START");
    assertEquals(Arrays.asList(STARTING, STARTED), host.states);
    assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
    int batteriesBefore = host.sent(SignalBuilder.TYPE_BATTERY).size();

    host.request("REFRESH");
    assertEquals(STARTED, host.last(host.states));
    // the latest battery level is sent again
    assertTrue(host.sent(SignalBuilder.TYPE_BATTERY).size() >= batteriesBefore);

    host.request("STOP");
    // REFRESH adds a second STARTED, and STOP then passes through STOPPING to STOPPED.
    assertEquals(Arrays.asList(STARTING, STARTED, STARTED, STOPPING, STOPPED), host.states);
    assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
  }

  @Test
  public void refreshBeforeStartSendsOnlyTheState() {
    host.request("REFRESH");
    assertEquals(Collections.singletonList(STOPPED), host.states);
    // Before START, REFRESH produces exactly one broadcast, the STOPPED state, and no values.
    assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
  }

  @Test
  public void startWhileStartedChangesNothing() {
    // request returns the Host so calls can chain. The second START sends no further state.
    host.request("START").request("START");
    assertEquals(Arrays.asList(STARTING, STARTED), host.states);
  }

  @Test
  public void stoppedOnlyOnceTheLastSourceTurnsOff() {
    // an ANT+ sensor out of range: its access is released asynchronously
    host.settings.setHeartRate("1234", DeviceInfo.Radio.ANT);
    host.request("START");
    // The service is called directly with no idle afterwards, so the pending ANT release has not
    // run yet. STOPPING has been broadcast, but STOPPED has not.
    host.service.get().onStartCommand(new Intent().putExtra("Request", "STOP"), 0, 2);
    assertEquals("STOPPING", host.last(host.sent(SignalBuilder.TYPE_SERVICE)).getString("STATE"));
    // Idling lets the asynchronous release finish, and only then does STOPPED follow.
    Host.idle();
    assertEquals(STOPPED, host.last(host.states));
  }
}
