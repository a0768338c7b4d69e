/*
 * Receives a sensor's manufacturer name and battery level, keyed by device number.
 */
package com.galvabex.sport.signals.hal;

public interface AntPlusDetailReceiver {
    void onGetManufacturer(int devId, String name);
    void onGetBatteryLevel(int devId, int level);
}
