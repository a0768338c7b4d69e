/*
 * Checks that a connectivity broadcast starts SyncService unless it reports no connectivity. It
 * also checks that SyncService's start command hands back the test's thread within five seconds.
 */
package com.galvabex.sport.signals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTriggerTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void connectivityStartsSync() {
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    Host.idle();
    // Reads the application's queue of started services, which gives null when nothing was
    // started.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
  }

  @Test
  public void syncLeavesTheMainThreadAtOnce() {
    long begin = System.currentTimeMillis();
    Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
    // startCommand runs on the test's thread, so this bounds how long the start holds that thread.
    assertTrue(System.currentTimeMillis() - begin < 5000);
  }

  @Test
  public void noConnectivityNoSync() {
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    Host.idle();
    assertNull(shadowOf(app).getNextStartedService());
  }
}
