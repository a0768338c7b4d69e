/*
 * Declares no sensor or device, and reports false from both its turn-on and turn-off hooks.
 */
package com.galvabex.sport.signals.source.android;

import com.galvabex.sport.signals.source.AbstractSource;

public class OrientationSource extends AbstractSource {

    @Override
    protected boolean processTurnOn() {
        return false;
    }

    @Override
    protected boolean processTurnOff() {
        return false;
    }

}
