/*
 * Gives recorders a base class whose six source callbacks (new signal, turn on and off, link
 * failure, pause, resume) are all empty, so subclasses override only the events they handle.
 */
package com.galvabex.sport.signals.recorder;

import android.os.Bundle;

import com.galvabex.sport.signals.source.AbstractSource;

public class AbstractRecorder {

    public void onNewSignal(AbstractSource source, Bundle signal) {}
    public void onTurnOn(AbstractSource source) {}
    public void onTurnOff(AbstractSource source) {}
    public void onLinkFailed(AbstractSource source) {}
    public void onPause(AbstractSource source) {}
    public void onResume(AbstractSource source) {}
}
