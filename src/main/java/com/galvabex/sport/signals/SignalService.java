/*
 * Runs the sensor sources as a foreground service and drives them through a small state machine.
 * onStartCommand reads a Request name from the intent and calls setState before acting, so START
 * works only from STOPPED and STOP only from STARTED. turnOnAll loads sources from Settings,
 * attaches a recorder that rebroadcasts every signal plus an SQLiteRecorder, and turns each source
 * on. Stopping asks every source to turn off and relies on the front-end recorder's onTurnOff to
 * remove it from mSources; when the list is empty the service goes to STOPPED and stops itself.
 * Every accepted state change is broadcast as a TYPE_SERVICE signal.
 */
package com.galvabex.sport.signals;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.galvabex.sport.signals.recorder.ISignalRecorder;
import com.galvabex.sport.signals.recorder.SQLiteRecorder;
import com.galvabex.sport.signals.source.ISignalSource;

import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class SignalService extends Service {
  public static final String TAG = "SignalService";
  public static final int SERVICE_ID = 5912;
  /**
   * Only setState writes this field, and it broadcasts each change.
   */
  private State mState = State.STOPPED;
  private List<ISignalSource> mSources;
  private ISignalRecorder mSQLiteRecorder;
  /**
   * Rebroadcasts each recorded signal as a signal intent, which is how SignalReceiver instances
   * get sensor data. It also tracks source shutdown through onTurnOff.
   */
  private ISignalRecorder mFrontEndRecorder = new ISignalRecorder() {
    @Override
    public void onRecord(ISignalSource source, Bundle signal) {
      sendBroadcast(SignalBuilder.toIntent(signal));
    }

    @Override
    public void onTurnOn(ISignalSource source) {
    }

    @Override
    public void onTurnOff(ISignalSource source) {
      // The count is size() - 1 because it is taken before this source is removed.
      String msg = String.format("onTurnOff(...): %s, 還有 %d 個訊號源等待釋放",
          source.getClass().getSimpleName(), mSources.size() - 1);
      FeedbackDb.d(TAG, msg);
      mSources.remove(source);

      // Only the last source to turn off moves the service to STOPPED, removes the notification
      // and stops the service. setState refuses the move unless the state is STARTED or STOPPING.
      if (mSources.size() == 0) {
        if (setState(State.STOPPED)) {
          stopForeground(true);
          stopSelf();
        }
      }
    }

    @Override
    public void onTurnOnFailed(ISignalSource source) {
    }
  };

  @Override
  public int onStartCommand(final Intent intent, final int flags,
                            final int startId) {
    FeedbackDb.init(this);
    // The extra, keyed by the simple class name "Request", must hold START, STOP or REFRESH;
    // Enum.valueOf throws for null or any other name.
    final Request cmd = Request.valueOf(intent.getStringExtra(Request.class
        .getSimpleName()));

    switch (cmd) {
      case START:
        // Example: a second START while the service is STARTED fails the STOPPED-only check, so
        // sources are not created twice.
        if (setState(State.STARTING)) {
          turnOnAll();
          FeedbackDb.increase("service.start", FeedbackDb.PER_MONTH);
        }
        break;
      case STOP:
        if (setState(State.STOPPING)) {
          turnOffAll();
          FeedbackDb.increase("service.stop", FeedbackDb.PER_MONTH);
        }
        break;
      case REFRESH:
        refreshAll();
        break;
    }
    return START_STICKY_COMPATIBILITY;
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }

  private void turnOnAll() {
    // create notification
    Settings settings = new Settings(this);
    Notification nf = new NotificationCompat.Builder(this)
        .setContentTitle(settings.getNotificationTitle())
        .setContentText(settings.getNotificationText())
        .setSmallIcon(settings.getNotificationIcon())
        .setContentIntent(settings.getNotificationIntent()).build();

    // register as foreground service to keep running
    startForeground(SERVICE_ID, nf);

    // create signal resource and recorder
    mSources = new Settings(this).getSensors();
    mSQLiteRecorder = new SQLiteRecorder(this);

    // iterate over a copy, sources may remove themselves from mSources
    for (ISignalSource source : mSources.toArray(new ISignalSource[mSources.size()])) {

      source.addRecorder(mFrontEndRecorder);
      source.addRecorder(mSQLiteRecorder);
      source.turnOn(this);

    }
    // Moves STARTING to STARTED. The logged count is what is left in mSources after every turnOn
    // call.
    if (setState(State.STARTED)) {
      String msg = String.format(Locale.getDefault(), "%d sources created.",
          mSources.size());
      FeedbackDb.d(TAG, msg);
    }
  }

  private void turnOffAll() {
    FeedbackDb.d(TAG, "turnOffAll(...)");
    if (mSources.size() > 0) {
      for (ISignalSource source : mSources.toArray(new ISignalSource[mSources.size()])) {
        source.turnOff();
      }
    } else {
      // With no sources no onTurnOff call will arrive, so the state is set here; the move from
      // STOPPING to STOPPED is allowed.
      setState(State.STOPPED);
      stopSelf();
    }
    // mSources 的清空工作交給 ISignalRecorder.onTurnOff(...)
  }

  private void refreshAll() {
    FeedbackDb.d(TAG, "refreshAll(...)");
    if (null == mSources || mSources.size() <= 0) {
      // no sources yet, nothing to refresh
    } else {
      for (ISignalSource source : mSources.toArray(new ISignalSource[mSources.size()])) {
        source.refresh();
      }
    }
    // Broadcasts the current state so that a receiver registered after the last change can learn
    // it. The front-end recorder ignores the null source.
    mFrontEndRecorder.onRecord(null, SignalBuilder.buildState(mState));
  }

  /**
   * Allowed moves are STOPPED to STARTING, STARTING to STARTED, STARTED to STOPPING, and STARTED
   * or STOPPING to STOPPED. The method returns whether the move happened.
   */
  private boolean setState(final State nextState) {
    boolean allowed = false;
    switch (nextState) {
      case STOPPING:
        allowed = mState == State.STARTED;
        break;
      case STOPPED:
        allowed = mState == State.STARTED || mState == State.STOPPING;
        break;
      case STARTING:
        allowed = mState == State.STOPPED;
        break;
      case STARTED:
        allowed = mState == State.STARTING;
        break;
    }
    if (allowed) {
      String msg = String.format("Service state: %s(%d) -> %s(%d)",
          mState.name(), mState.ordinal(), nextState.name(),
          nextState.ordinal());
      FeedbackDb.d(TAG, msg);
      mState = nextState;
      mFrontEndRecorder.onRecord(null, SignalBuilder.buildState(mState));
    } else {
      String msg = String.format(
          "Service state: change isn't allowed, skip this. "
              + "%s(%d) -> %s(%d)", mState.name(), mState.ordinal(),
          nextState.name(), nextState.ordinal());
      FeedbackDb.d(TAG, msg);
      // Example: STOP while STOPPED is refused, and since nothing is running the service stops
      // itself.
      if (mState == State.STOPPED) {
        FeedbackDb.d(TAG, "Keep service stopped.");
        stopSelf();
      }
    }
    return allowed;
  }

  /**
   * 服務請求類型。
   *
   * @see #onStartCommand(android.content.Intent, int, int)
   */
  public enum Request {
    START, STOP, REFRESH
  }

  /**
   * 服務狀態。
   */
  public enum State {
    STOPPED, STARTING, STARTED, STOPPING
  }

}
