/*
 * Mutable record for one BLE or ANT+ sensor. The constructor fixes id, radio and type, which have
 * no setters. Name, vendor, manufacturer, firmware, battery, signal strength and the paired and
 * found flags are replaced through plain setters with no validation or synchronization.
 */
package com.galvabex.sport.signals.hal;

/**
 * 藍芽 / ANT+ 設備專用
 */

public class DeviceInfo {

    public enum Radio {
        ANT, BLE
    }

    public enum Type {
        HRM, CSC, PWR, UNKNOWN
    }

    private String mId;
    /**
     * The string fields start as "", so their getters return non-null until a setter is passed
     * null.
     */
    private String mName = "";
    private Type mType;
    private Radio mRadio;
    private String mVendor = "";
    private String mManufacturer = "";
    private String mFirmware = "";
    /**
     * Starts at 101, above the 0..100 range that DefinedValues.getAntPlusBatteryLevel produces.
     * setBattery stores any int unchecked, including that method's -1 and -2 values.
     */
    private int mBattery = 101;
    private int mRssi = 0;
    private boolean mPaired = false;
    private boolean mFound = false;

    public DeviceInfo(String id, Radio radio, Type type) {
        mId = id;
        mRadio = radio;
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public Radio getRadio() {
        return mRadio;
    }

    public Type getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getVendor() {
        return mVendor;
    }

    public void setVendor(String vendor) {
        mVendor = vendor;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public void setManufacturer(String str) {
        mManufacturer = str;
    }

    public String getFirmwareVer() {
        return mFirmware;
    }

    public void setFirmwareVer(String str) {
        mFirmware = str;
    }

    public int getBattery() {
        return mBattery;
    }

    public void setBattery(int value) {
        mBattery = value;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int value) {
        mRssi = value;
    }

    public boolean isPaired() {
        return mPaired;
    }

    public void setPaired(boolean flag) {
        mPaired = flag;
    }

    public boolean isFound() {
        return mFound;
    }

    public void setFound(boolean flag) {
        mFound = flag;
    }

}
