/*
 * Converts between 16-bit Bluetooth assigned numbers and full 128-bit UUIDs built on one fixed
 * base string, and holds both forms of the service, characteristic and descriptor identifiers.
 * Each UUID constant is derived from its int partner by toUUID128 during class initialization, so
 * the two forms stay in step when a number changes. The lookup methods compare a UUID against
 * these constants with equals and return a display label or a DeviceInfo.Type. Null or unmatched
 * input gets a fixed fallback value instead of an exception.
 */
package com.galvabex.sport.signals.hal;

import java.util.UUID;

/**
 * "0000xxxx-0000-1000-8000-00805f9b34fb"
 */
public final class BleUUID {

    /**
     * Returns the 16-bit short form by reading bits 32..47 of the UUID, where toUUID128 places it.
     * It does not check that the rest of the UUID matches the base string, so any UUID yields some
     * value.
     */
    public static int toUUID16(UUID uuid) {
        long num = uuid.getMostSignificantBits();
        // Example: for SVC_HRM the high half is 0x0000180D00001000. Shifting right by 32 gives
        // 0x0000180D, and masking with 0xFFFF keeps 0x180D.
        return ((int) (num >> 32)) & 0xFFFF;
    }

    /**
     * Expects num in 0..0xFFFF so that it fills exactly the four-digit slot of the base string.
     */
    public static UUID toUUID128(int num) {
        // %04x zero-pads to four lowercase hex digits, so 0x180D becomes
        // "0000180d-0000-1000-8000-00805f9b34fb". UUID.equals compares the parsed bits, so the
        // letter case does not affect the lookups below.
        String str = String.format("0000%04x-0000-1000-8000-00805f9b34fb", num);
        return UUID.fromString(str);
    }

    /**
     * GATT Services have the following name:
     * org.bluetooth.service.<service_name>
     *
     * where the <service_name> is replaced by a descriptive
     * name for the service and any spaces are replaced by
     * underscores.
     */

    public static final int SVC16_HRM = 0x180D;        // org.bluetooth.service.heart_rate
    public static final int SVC16_CSC = 0x1816;        // org.bluetooth.service.cycling_speed_and_cadence
    public static final int SVC16_PWR = 0x1818;        // org.bluetooth.service.cycling_power
    public static final int SVC16_BATTERY = 0x180F;       // org.bluetooth.service.battery_service
    public static final int SVC16_GENERIC_ACCESS = 0x1800; // org.bluetooth.service.generic_access
    public static final int SVC16_GENERIC_ATTRIBUTE = 0x1801; // org.bluetooth.service.generic_attribute
    public static final int SVC16_DEVICE = 0x180A;   // org.bluetooth.service.device_information

    /**
     * These UUIDs are built while the class initializes. The SVC16 ints are compile-time
     * constants, so they already hold their values when toUUID128 runs here.
     */
    public static final UUID
            SVC_HRM = toUUID128(SVC16_HRM),
            SVC_CSC = toUUID128(SVC16_CSC),
            SVC_PWR = toUUID128(SVC16_PWR),
            SVC_BATTERY = toUUID128(SVC16_BATTERY),
            SVC_GENERIC_ACCESS = toUUID128(SVC16_GENERIC_ACCESS),
            SVC_GENERIC_ATTRIBUTE = toUUID128(SVC16_GENERIC_ATTRIBUTE),
            SVC_DEVICE = toUUID128(SVC16_DEVICE);

    /**
     * Only three sensor services have their own labels; every other service falls through to the
     * last branch.
     */
    public static String getServiceName(UUID uuid) {
        // Null gets the literal text "null" instead of throwing, so callers can log the result
        // directly.
        if (uuid == null) return "null";
        // For an unmatched UUID, the last branch appends uuid.toString() to the label, so an
        // unrecognized service can still be told apart.
        if (uuid.equals(SVC_HRM))
            return "心率";
        else if (uuid.equals(SVC_CSC))
            return "速度踏頻";
        else if (uuid.equals(SVC_PWR))
            return "功率";
        else
            return "無法辨識 " + uuid.toString();
    }

    /**
     * GATT Characteristics have the following name:
     * org.bluetooth.characteristic.<characteristic_name>
     *
     * where the <characteristic_name> is replaced by a descriptive
     * name for the characteristic and any spaces are replaced by
     * underscores.
     */

    public static final int CHR16_HRM_MEASUREMENT = 0x2A37; // org.bluetooth.characteristic.heart_rate_measurement
    public static final int CHR16_HRM_LOCATION = 0x2A38; // org.bluetooth.characteristic.body_sensor_location
    public static final int CHR16_HRM_CP = 0x2A39; // org.bluetooth.characteristic.heart_rate_control_point
    public static final int CHR16_CSC_MEASUREMENT = 0x2A5B; // org.bluetooth.characteristic.csc_measurement
    public static final int CHR16_CSC_FEATURE = 0x2A5C; // org.bluetooth.characteristic.csc_feature
    public static final int CHR16_CSC_CP = 0x2A55; // org.bluetooth.characteristic.sc_control_point
    public static final int CHR16_PWR_MEASUREMENT = 0x2A63; // org.bluetooth.characteristic.cycling_power_measurement
    public static final int CHR16_PWR_VECTOR = 0x2A64; // org.bluetooth.characteristic.cycling_power_vector
    public static final int CHR16_PWR_FEATURE = 0x2A65; // org.bluetooth.characteristic.cycling_power_feature
    public static final int CHR16_PWR_CP = 0x2A66; // org.bluetooth.characteristic.cycling_power_control_point
    
    /**
     * Some names differ from their int sources. CHR_BODY_LOCATION comes from CHR16_HRM_LOCATION
     * and CHR_MANUFACTURER from CHR16_MANUFACRURER, so match the pairs by argument rather than by
     * name.
     */
    public static final UUID
            CHR_HRM_MEASUREMENT = toUUID128(CHR16_HRM_MEASUREMENT),
            CHR_BODY_LOCATION = toUUID128(CHR16_HRM_LOCATION),
            CHR_HRM_CP = toUUID128(CHR16_HRM_CP),
            CHR_CSC_MEASUREMENT = toUUID128(CHR16_CSC_MEASUREMENT),
            CHR_CSC_FEATURE = toUUID128(CHR16_CSC_FEATURE),
            CHR_CSC_CP = toUUID128(CHR16_CSC_CP),
            CHR_PWR_MEASUREMENT = toUUID128(CHR16_PWR_MEASUREMENT),
            CHR_PWR_VECTOR = toUUID128(CHR16_PWR_VECTOR),
            CHR_PWR_FEATURE = toUUID128(CHR16_PWR_FEATURE),
            CHR_PWR_CP = toUUID128(CHR16_PWR_CP);

    public static final int CHR16_DEVICE_NAME = 0x2A00; // org.bluetooth.characteristic.gap.device_name
    public static final int CHR16_APPEARANCE = 0x2A01; // org.bluetooth.characteristic.gap.appearance
    public static final int CHR16_PRIVACY = 0x2A02; // org.bluetooth.characteristic.gap.peripheral_privacy_flag
    public static final int CHR16_RECONNECT = 0x2A03; // org.bluetooth.characteristic.gap.reconnection_address
    public static final int CHR16_PARAMETERS = 0x2A04; // org.bluetooth.characteristic.gap.peripheral_preferred_connection_parameters
    public static final int CHR16_SERVICE_CHANGED = 0x2A05; // org.bluetooth.characteristic.gatt.service_changed

    public static final UUID
            CHR_DEVICE_NAME = toUUID128(CHR16_DEVICE_NAME),
            CHR_APPEARANCE = toUUID128(CHR16_APPEARANCE),
            CHR_PRIVACY = toUUID128(CHR16_PRIVACY),
            CHR_RECONNECT = toUUID128(CHR16_RECONNECT),
            CHR_PARAMETERS = toUUID128(CHR16_PARAMETERS),
            CHR_SERVICE_CHANGED = toUUID128(CHR16_SERVICE_CHANGED);

    public static final int CHR16_SYSTEM_ID = 0x2A23; // org.bluetooth.characteristic.system_id
    public static final int CHR16_MODEL = 0x2A24; // org.bluetooth.characteristic.model_number_string
    public static final int CHR16_SERIAL_NUM = 0x2A25; // org.bluetooth.characteristic.serial_number_string
    public static final int CHR16_FIRMWARE_REV = 0x2A26; // org.bluetooth.characteristic.firmware_revision_string
    public static final int CHR16_HARDWARE_REV = 0x2A27; // org.bluetooth.characteristic.hardware_revision_string
    public static final int CHR16_SOFTWARE_REV = 0x2A28; // org.bluetooth.characteristic.software_revision_string
    public static final int CHR16_MANUFACRURER = 0x2A29; // org.bluetooth.characteristic.manufacturer_name_string
    public static final int CHR16_CERT_LIST = 0x2A2A; // org.bluetooth.characteristic.ieee_11073-20601_regulatory_certification_data_list
    public static final int CHR16_PNP_ID = 0x2A50; // org.bluetooth.characteristic.pnp_id

    public static final UUID
            CHR_SYSTEM_ID = toUUID128(CHR16_SYSTEM_ID),
            CHR_MODEL = toUUID128(CHR16_MODEL),
            CHR_SERIAL_NUM = toUUID128(CHR16_SERIAL_NUM),
            CHR_FIRMWARE_REV = toUUID128(CHR16_FIRMWARE_REV),
            CHR_HARDWARE_REV = toUUID128(CHR16_HARDWARE_REV),
            CHR_SOFTWARE_REV = toUUID128(CHR16_SOFTWARE_REV),
            CHR_MANUFACTURER = toUUID128(CHR16_MANUFACRURER),
            CHR_CERT_LIST = toUUID128(CHR16_CERT_LIST),
            CHR_PNP_ID = toUUID128(CHR16_PNP_ID);

    public static final int CHR16_BATTERY_LEVEL = 0x2A19; // org.bluetooth.characteristic.battery_level

    public static final UUID
            CHR_BATTERY_LEVEL = toUUID128(CHR16_BATTERY_LEVEL);

    public static final int CHR16_SENSOR_LOCATION = 0x2A5D; // org.bluetooth.characteristic.sensor_location

    public static final UUID
            CHR_SENSOR_LOCATION = toUUID128(CHR16_SENSOR_LOCATION);

    /**
     * GATT Descriptors have the following name:
     * org.bluetooth.descriptor.gatt.<descriptor_name>
     *
     * where the <descriptor_name> is replaced by a descriptive
     * name for the descriptor and any spaces are replaced by
     * underscores.
     */

    public static final int DSC16_CLIENT_CHR_CONF = 0x2902;

    /**
     * Derived from the untagged int above in the same way as the service and characteristic UUIDs.
     */
    public static final UUID
            DSC_CLIENT_CHR_CONF = toUUID128(DSC16_CLIENT_CHR_CONF);

    /**
     * Maps a service UUID to the sensor kind it identifies. Only the heart-rate, speed/cadence and
     * power services map to a known type.
     */
    public static DeviceInfo.Type getDeviceType(UUID uuid) {
        DeviceInfo.Type type = DeviceInfo.Type.UNKNOWN;
        // Null returns UNKNOWN before any equals call, which avoids a NullPointerException.
        if (uuid == null) return type;
        if (uuid.equals(SVC_HRM))
            type = DeviceInfo.Type.HRM;
        else if (uuid.equals(SVC_CSC))
            type = DeviceInfo.Type.CSC;
        else if (uuid.equals(SVC_PWR))
            type = DeviceInfo.Type.PWR;
        // Any service not matched above, such as SVC_BATTERY, leaves the UNKNOWN set at the start.
        return type;
    }

    /**
     * Each of the 27 CHR_ UUIDs in this class has a label here. Anything else, including
     * descriptor UUIDs, returns "?". Unlike getServiceName, the fallback does not include the UUID
     * text.
     */
    public static String getChrName(UUID uuid) {
        if (uuid == null) return "null";
        // The constants are all distinct, so the order of these checks affects only speed, not the
        // result.
        if (uuid.equals(CHR_DEVICE_NAME))
            return "裝置名稱";
        else if (uuid.equals(CHR_APPEARANCE))
            return "外觀";
        else if (uuid.equals(CHR_PRIVACY))
            return "隱私";
        else if (uuid.equals(CHR_RECONNECT))
            return "重新連線";
        else if (uuid.equals(CHR_PARAMETERS))
            return "連線參數";
        else if (uuid.equals(CHR_SERVICE_CHANGED))
            return "服務變更";
        else if (uuid.equals(CHR_SYSTEM_ID))
            return "系統編號";
        else if (uuid.equals(CHR_MODEL))
            return "機型";
        else if (uuid.equals(CHR_SERIAL_NUM))
            return "序號";
        else if (uuid.equals(CHR_FIRMWARE_REV))
            return "韌體版本";
        else if (uuid.equals(CHR_HARDWARE_REV))
            return "硬體版本";
        else if (uuid.equals(CHR_SOFTWARE_REV))
            return "軟體版本";
        else if (uuid.equals(CHR_MANUFACTURER))
            return "製造商";
        else if (uuid.equals(CHR_CERT_LIST))
            return "認證清單";
        else if (uuid.equals(CHR_PNP_ID))
            return "PnP 編號";
        else if (uuid.equals(CHR_BATTERY_LEVEL))
            return "電量";
        else if (uuid.equals(CHR_HRM_MEASUREMENT))
            return "心率值";
        else if (uuid.equals(CHR_HRM_CP))
            return "心率計設定";
        else if (uuid.equals(CHR_BODY_LOCATION))
            return "穿戴部位";
        else if (uuid.equals(CHR_CSC_MEASUREMENT))
            return "速度踏頻值";
        else if (uuid.equals(CHR_CSC_CP))
            return "速度踏頻設定";
        else if (uuid.equals(CHR_CSC_FEATURE))
            return "速度踏頻特徵";
        else if (uuid.equals(CHR_SENSOR_LOCATION))
            return "安裝位置";
        else if (uuid.equals(CHR_PWR_MEASUREMENT))
            return "功率值";
        else if (uuid.equals(CHR_PWR_CP))
            return "功率設定";
        else if (uuid.equals(CHR_PWR_FEATURE))
            return "功率特徵";
        else if (uuid.equals(CHR_PWR_VECTOR))
            return "功率向量";
        else
            return "?";
    }
}
