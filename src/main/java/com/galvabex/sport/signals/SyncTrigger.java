/*
 * Starts SyncService whenever a connectivity change reports a network, and only logs when it
 * reports none.
 */
package com.galvabex.sport.signals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class SyncTrigger extends BroadcastReceiver {
  private static final String TAG = "SyncTrigger";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // All other actions are ignored.
    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
      // The extra is absent or false when a network is available, so the false default treats a
      // missing extra as connected.
      boolean connected = !intent.getBooleanExtra(
          ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
      if (connected) {
        Log.d(TAG, "Connected to Internet");

        Log.d(TAG, "Context class " + context.getClass().getName());

        Intent service = new Intent(context, SyncService.class);
        context.startService(service);
      } else
        Log.d(TAG, "Disconnected from Internet");
    }
  }
}
