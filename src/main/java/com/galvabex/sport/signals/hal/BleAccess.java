/*
 * Describes one GATT operation as a path of UUIDs, service then characteristic then an optional
 * descriptor, plus an optional value. A null value marks a read and a non-null value marks bytes
 * to write. getChr and getDsc resolve that path against a connected BluetoothGatt, returning null
 * at the first level that is missing. Because the constructors are private, only the predefined
 * constants exist. Two-element constants read characteristics, and three-element ones write
 * notification on or off to the client characteristic configuration descriptor.
 */
package com.galvabex.sport.signals.hal;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

@SuppressLint("NewApi")
public final class BleAccess {

    /**
     * Null for reads; for the notification constants it is the descriptor value to write.
     */
    private byte[] mValue;
    /**
     * Holds the service UUID at index 0 and the characteristic at 1, with the descriptor at 2 only
     * in three-element paths.
     */
    private UUID[] mTarget;

    private BleAccess(UUID[] target) {
        mTarget = target;
        mValue = null;
    }

    private BleAccess(UUID[] target, byte[] value) {
        mTarget = target;
        mValue = value;
    }

    public byte[] getValue() { return mValue; }

    /**
     * Index 1 is present in every constant, since each path has at least two UUIDs.
     */
    public UUID getChrUUID() {
        return mTarget[1];
    }

    public BluetoothGattCharacteristic getChr(BluetoothGatt gatt) {
        BluetoothGattService svc = gatt.getService(mTarget[0]);
        if (svc != null) {
            return svc.getCharacteristic(mTarget[1]);
        } else {
            return null;
        }
    }

    /**
     * A two-element path has no descriptor, so it returns null without querying the gatt.
     */
    public BluetoothGattDescriptor getDsc(BluetoothGatt gatt) {
        if (mTarget.length == 3) {
            BluetoothGattCharacteristic chr = getChr(gatt);
            if (chr != null) {
                return chr.getDescriptor(mTarget[2]);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Gives R or W and then the short forms of the path. For example, a write to a path whose
     * UUIDs begin 0000aaaa, 0000bbbb and 0000cccc prints "W [0xaaaa > 0xbbbb > 0xcccc]".
     */
    @Override
    public String toString() {
        StringBuffer dump = new StringBuffer();
        String uuid16;
        if (mValue == null) {
            dump.append("R [");
        } else {
            dump.append("W [");
        }
        for (int i=0; i<mTarget.length; i++) {
            // Characters 4 to 7 of the canonical UUID text are the 16-bit short form, as in
            // "0000abcd-..." giving "abcd".
            uuid16 = mTarget[i].toString().substring(4, 8);
            dump.append("0x").append(uuid16);
            if (i < mTarget.length-1) {
                dump.append(" > ");
            }
        }
        dump.append("]");
        return dump.toString();
    }

    /*
     * Standard BLE Definitions
     */

    public static final BleAccess NAME
    = new BleAccess(new UUID[]{
            BleUUID.SVC_GENERIC_ACCESS,
            BleUUID.CHR_DEVICE_NAME
    });
    /**
     * These two-element constants carry no value, so they are reads.
     */
    public static final BleAccess APPEARANCE
    = new BleAccess(new UUID[]{
            BleUUID.SVC_GENERIC_ACCESS,
            BleUUID.CHR_APPEARANCE
    });
    public static final BleAccess BATTERY
    = new BleAccess(new UUID[]{
            BleUUID.SVC_BATTERY,
            BleUUID.CHR_BATTERY_LEVEL
    });
    public static final BleAccess SERIAL_NUM
    = new BleAccess(new UUID[]{
            BleUUID.SVC_DEVICE,
            BleUUID.CHR_SERIAL_NUM
    });
    public static final BleAccess FIRMWARE_REV
    = new BleAccess(new UUID[]{
            BleUUID.SVC_DEVICE,
            BleUUID.CHR_FIRMWARE_REV
    });
    public static final BleAccess HARDWARE_REV
    = new BleAccess(new UUID[]{
            BleUUID.SVC_DEVICE,
            BleUUID.CHR_HARDWARE_REV
    });
    public static final BleAccess SOFTWARE_REV
    = new BleAccess(new UUID[]{
            BleUUID.SVC_DEVICE,
            BleUUID.CHR_SOFTWARE_REV
    });
    public static final BleAccess MANUFACTURER
    = new BleAccess(new UUID[]{
            BleUUID.SVC_DEVICE,
            BleUUID.CHR_MANUFACTURER
    });
    /**
     * Enable and disable share a path and differ only in the value written to the descriptor.
     */
    public static final BleAccess HRM_ENABLE_NOTIFICATION
    = new BleAccess(new UUID[]{
            BleUUID.SVC_HRM,
            BleUUID.CHR_HRM_MEASUREMENT,
            BleUUID.DSC_CLIENT_CHR_CONF
    }, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    public static final BleAccess HRM_DISABLE_NOTIFICATION
    = new BleAccess(new UUID[]{
            BleUUID.SVC_HRM,
            BleUUID.CHR_HRM_MEASUREMENT,
            BleUUID.DSC_CLIENT_CHR_CONF
    }, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    public static final BleAccess HRM_BODY_LOCATION
    = new BleAccess(new UUID[]{
            BleUUID.SVC_HRM,
            BleUUID.CHR_BODY_LOCATION
    });
    public static final BleAccess CSC_ENABLE_NOTIFICATION
    = new BleAccess(new UUID[]{
            BleUUID.SVC_CSC,
            BleUUID.CHR_CSC_MEASUREMENT,
            BleUUID.DSC_CLIENT_CHR_CONF
    }, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    public static final BleAccess CSC_DISABLE_NOTIFICATION
    = new BleAccess(new UUID[]{
            BleUUID.SVC_CSC,
            BleUUID.CHR_CSC_MEASUREMENT,
            BleUUID.DSC_CLIENT_CHR_CONF
    }, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    /**
     * The CSC and power location constants use the same characteristic UUID under different
     * services, so getChr finds a different characteristic for each.
     */
    public static final BleAccess CSC_SENSOR_FEATURE =
    new BleAccess(new UUID[]{
            BleUUID.SVC_CSC,
            BleUUID.CHR_CSC_FEATURE
    });
    public static final BleAccess CSC_SENSOR_LOCATION =
    new BleAccess(new UUID[]{
            BleUUID.SVC_CSC,
            BleUUID.CHR_SENSOR_LOCATION
    });
    public static final BleAccess PWR_ENABLE_NOTIFICATION =
    new BleAccess(new UUID[]{
            BleUUID.SVC_PWR,
            BleUUID.CHR_PWR_MEASUREMENT,
            BleUUID.DSC_CLIENT_CHR_CONF
    }, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    public static final BleAccess PWR_DISABLE_NOTIFICATION =
    new BleAccess(new UUID[]{
            BleUUID.SVC_PWR,
            BleUUID.CHR_PWR_MEASUREMENT,
            BleUUID.DSC_CLIENT_CHR_CONF
    }, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    public static final BleAccess PWR_VECTOR_ENABLE_NOTIFICATION =
    new BleAccess(new UUID[]{
            BleUUID.SVC_PWR,
            BleUUID.CHR_PWR_VECTOR,
            BleUUID.DSC_CLIENT_CHR_CONF
    }, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    public static final BleAccess PWR_VECTOR_DISABLE_NOTIFICATION =
    new BleAccess(new UUID[]{
            BleUUID.SVC_PWR,
            BleUUID.CHR_PWR_VECTOR,
            BleUUID.DSC_CLIENT_CHR_CONF
    }, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    public static final BleAccess PWR_SENSOR_FEATURE =
    new BleAccess(new UUID[]{
            BleUUID.SVC_PWR,
            BleUUID.CHR_PWR_FEATURE
    });
    /**
     * Power location reads through SVC_PWR, so it fails with null on a device that offers the
     * location characteristic only under CSC.
     */
    public static final BleAccess PWR_SENSOR_LOCATION =
    new BleAccess(new UUID[]{
            BleUUID.SVC_PWR,
            BleUUID.CHR_SENSOR_LOCATION
    });

}
