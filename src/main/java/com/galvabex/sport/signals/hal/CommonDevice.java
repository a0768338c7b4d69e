/*
 * Holds what the app knows about one sensor. The id, radio and sensor type are fixed at
 * construction. Descriptive text, battery, signal strength and the paired/found flags are filled
 * in later through plain setters, which store any value unchanged.
 */
package com.galvabex.sport.signals.hal;

public class CommonDevice {

    public enum Radio {
        ANT,
        BLE,
    };

    public enum Type {
        HRM,
        CSC,
        PWR,
        UNKNOWN,
    }

    /**
     * Set only by the constructor, and no setter exists, so id, radio and type stay the same for
     * the object's whole life.
     */
    private String mId;
    private Radio  mRadio;
    private Type   mType;

    /**
     * Text fields start as empty strings rather than null, so callers can read them before any
     * setter has run.
     */
    private String  mName         = "";
    private String  mVendor       = "";
    private String  mManufacturer = "";
    private String  mFirmware     = "";
    /**
     * Starts at 101, one above the 100 that CommonDeviceHelper.getAntPlusBatteryLevel gives for a
     * new battery, so the initial value matches none of that method's results.
     */
    private int     mBattery      = 101;

    private int     mRssi         = -100;
    private boolean mPaired       = false;
    private boolean mFound        = false;

    public CommonDevice(String id, Radio r, Type t) {
        mId    = id;
        mRadio = r;
        mType  = t;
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

    public void setName(String s) {
        mName = s;
    }

    public String getVendor() {
        return mVendor;
    }

    public void setVendor(String s) {
        mVendor = s;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public void setManufacturer(String s) {
        mManufacturer = s;
    }

    public String getFirmwareVer() {
        return mFirmware;
    }

    public void setFirmwareVer(String s) {
        mFirmware = s;
    }

    public int getBattery() {
        return mBattery;
    }

    public void setBattery(int i) {
        mBattery = i;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int i) {
        mRssi = i;
    }

    public boolean isPaired() {
        return mPaired;
    }

    public void setPaired(boolean b) {
        mPaired = b;
    }

    public boolean isFound() {
        return mFound;
    }

    public void setFound(boolean b) {
        mFound = b;
    }
}
