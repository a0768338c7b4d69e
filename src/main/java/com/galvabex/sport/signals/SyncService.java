/*
 * SyncTrigger starts this service when the network comes back. Each start logs the flags, the
 * start id, the calling thread and the instance hash, then starts a worker thread that waits on
 * this service's monitor, and returns at once.
 */
package com.galvabex.sport.signals;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SyncService extends Service {
  private static final String TAG = "SyncService";

  @Override
  @SuppressLint("DefaultLocale")
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    final long id = Thread.currentThread().getId();
    final String msg = String.format("SyncService started: flags=%d, startId=%d, threadId=%d, svcId=%d",
        flags, startId, id, this.hashCode());
    Log.d(TAG, msg);

    // block a worker thread for up to 10 seconds, so the main thread that calls this goes on
    new Thread(new Runnable() {
      @Override
      public void run() {
        // wait needs the monitor held, otherwise it throws IllegalMonitorStateException. The wait
        // ends after 10000 ms or on a notify on this instance. An interrupt is swallowed and the
        // thread just ends.
        synchronized (SyncService.this) {
          try {
            SyncService.this.wait(10000);
          } catch (InterruptedException e) {
          }
        }
      }
    }).start();
    return START_STICKY_COMPATIBILITY;
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }
}
