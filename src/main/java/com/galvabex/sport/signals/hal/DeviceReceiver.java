/*
 * Callback interface that receives a DeviceInfo when a device is found or updated.
 */
package com.galvabex.sport.signals.hal;

public interface DeviceReceiver {
    void onDeviceFound(DeviceInfo info);
    void onDeviceUpdate(DeviceInfo info);
}
