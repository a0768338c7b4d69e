/*
 * Static lookup tables that turn ANT+ and BLE raw codes into display strings, DeviceInfo.Type
 * values or battery percentages. The two maps are filled once in the static initializer before any
 * method can read them. Each lookup falls back to a fixed value when a code is not listed: a
 * caller-supplied default, "unknown", UNKNOWN or a negative sentinel. The BLE location tables are
 * arrays indexed directly by the code value.
 */
package com.galvabex.sport.signals.hal;

import android.util.SparseArray;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.HashMap;
import java.util.Map;

public class DefinedValues {

    /**
     * Keyed by numeric ANT+ manufacturer id. The keys are sparse: 2, 41, 74, 75, 94 to 254 and 256
     * have no entry, so lookups for them get the caller's default.
     */
    private static SparseArray<String> mAntPlusManufacturerList = new SparseArray<String>();
    /**
     * Holds only the three sensor kinds this package models. Every other DeviceType resolves to
     * UNKNOWN in toCommonDevType.
     */
    private static Map<DeviceType, DeviceInfo.Type> mTypeMap = new HashMap<>();

    static {
        mAntPlusManufacturerList.put(1,"Garmin");
        mAntPlusManufacturerList.put(3,"Zephyr");
        mAntPlusManufacturerList.put(4,"Dayton");
        mAntPlusManufacturerList.put(5,"IDT");
        mAntPlusManufacturerList.put(6,"SRM");
        mAntPlusManufacturerList.put(7,"Quarq");
        mAntPlusManufacturerList.put(8,"iBike");
        mAntPlusManufacturerList.put(9,"Saris");
        mAntPlusManufacturerList.put(10,"Spark HK");
        mAntPlusManufacturerList.put(11,"Tanita");
        mAntPlusManufacturerList.put(12,"Echowell");
        mAntPlusManufacturerList.put(13,"Dynastream OEM");
        mAntPlusManufacturerList.put(14,"Nautilus");
        mAntPlusManufacturerList.put(15,"Dynastream");
        mAntPlusManufacturerList.put(16,"Timex");
        mAntPlusManufacturerList.put(17,"Metrigear");
        mAntPlusManufacturerList.put(18,"Xelic");
        mAntPlusManufacturerList.put(19,"Beurer");
        mAntPlusManufacturerList.put(20,"Cardio Sport");
        mAntPlusManufacturerList.put(21,"A&D");
        mAntPlusManufacturerList.put(22,"HMM");
        mAntPlusManufacturerList.put(23,"Suunto");
        mAntPlusManufacturerList.put(24,"Thita Elektronik");
        mAntPlusManufacturerList.put(25,"G-Pulse");
        mAntPlusManufacturerList.put(26,"Clean Mobile");
        mAntPlusManufacturerList.put(27,"Pedal Brain");
        mAntPlusManufacturerList.put(28,"Peaksware");
        mAntPlusManufacturerList.put(29,"Saxonar");
        mAntPlusManufacturerList.put(30,"Lemond Fitness");
        mAntPlusManufacturerList.put(31,"Dexcom");
        mAntPlusManufacturerList.put(32,"Wahoo Fitness");
        mAntPlusManufacturerList.put(33,"Octane Fitness");
        mAntPlusManufacturerList.put(34,"Archinoetics");
        mAntPlusManufacturerList.put(35,"The Hurt Box");
        mAntPlusManufacturerList.put(36,"Citizen Systems");
        mAntPlusManufacturerList.put(37,"Magellan");
        mAntPlusManufacturerList.put(38,"Osynce");
        mAntPlusManufacturerList.put(39,"Holux");
        mAntPlusManufacturerList.put(40,"Concept 2");
        mAntPlusManufacturerList.put(42,"One Giant Leap");
        mAntPlusManufacturerList.put(43,"Ace Sensor");
        mAntPlusManufacturerList.put(44,"Brim Brothers");
        mAntPlusManufacturerList.put(45,"Xplova");
        mAntPlusManufacturerList.put(46,"Perception Digital");
        mAntPlusManufacturerList.put(47,"BF1 Systems");
        mAntPlusManufacturerList.put(48,"Pioneer");
        mAntPlusManufacturerList.put(49,"Spantec");
        mAntPlusManufacturerList.put(50,"Metalogics");
        mAntPlusManufacturerList.put(51,"4iiiis");
        mAntPlusManufacturerList.put(52,"Seiko Epson");
        mAntPlusManufacturerList.put(53,"Seiko Epson OEM");
        mAntPlusManufacturerList.put(54,"Ifor Powell");
        mAntPlusManufacturerList.put(55,"Maxwell Guider");
        mAntPlusManufacturerList.put(56,"Star Trac");
        mAntPlusManufacturerList.put(57,"Breakaway");
        mAntPlusManufacturerList.put(58,"Alatech Technology Ltd.");
        mAntPlusManufacturerList.put(59,"Mio Technology Europe");
        mAntPlusManufacturerList.put(60,"Rotor");
        mAntPlusManufacturerList.put(61,"Geonaute");
        mAntPlusManufacturerList.put(62,"ID Bike");
        mAntPlusManufacturerList.put(63,"Specialized");
        mAntPlusManufacturerList.put(64,"Wtek");
        mAntPlusManufacturerList.put(65,"Physical Enterprises");
        mAntPlusManufacturerList.put(66,"North Pole Engineering");
        mAntPlusManufacturerList.put(67,"Bkool");
        mAntPlusManufacturerList.put(68,"Cat-Eye");
        mAntPlusManufacturerList.put(69,"Stages Cycling");
        mAntPlusManufacturerList.put(70,"Sigma Sport");
        mAntPlusManufacturerList.put(71,"Tomtom");
        mAntPlusManufacturerList.put(72,"Peripedal");
        mAntPlusManufacturerList.put(73,"Wattbike");
        mAntPlusManufacturerList.put(76,"Moxy");
        mAntPlusManufacturerList.put(77,"Ciclosport");
        mAntPlusManufacturerList.put(78,"Powerbahn");
        mAntPlusManufacturerList.put(79,"Acorn Projects APS");
        mAntPlusManufacturerList.put(80,"Lifebeam");
        mAntPlusManufacturerList.put(81,"Bontrager");
        mAntPlusManufacturerList.put(82,"Wellgo");
        mAntPlusManufacturerList.put(83,"Scosche");
        mAntPlusManufacturerList.put(84,"Magura");
        mAntPlusManufacturerList.put(85,"Woodway");
        mAntPlusManufacturerList.put(86,"Elite");
        mAntPlusManufacturerList.put(87,"Nielsen Kellerman");
        mAntPlusManufacturerList.put(88,"DK City");
        mAntPlusManufacturerList.put(89,"Tacx");
        mAntPlusManufacturerList.put(90,"Direction Technology");
        mAntPlusManufacturerList.put(91,"Magtonic");
        mAntPlusManufacturerList.put(92,"1 Partcarbon");
        mAntPlusManufacturerList.put(93,"Inside Ride Technologies");
        mAntPlusManufacturerList.put(255,"Development");
        mAntPlusManufacturerList.put(257,"Healthandlife");
        mAntPlusManufacturerList.put(258,"Lezyne");
        mAntPlusManufacturerList.put(259,"Scribe Labs");
        // This is the largest key. SparseArray keeps its keys sorted and finds them by binary
        // search, so the jump from 259 to 5759 costs no extra storage.
        mAntPlusManufacturerList.put(5759,"Actigraphcorp");

        mTypeMap.put(DeviceType.HEARTRATE,      DeviceInfo.Type.HRM);
        mTypeMap.put(DeviceType.BIKE_SPDCAD,    DeviceInfo.Type.CSC);
        mTypeMap.put(DeviceType.BIKE_POWER,     DeviceInfo.Type.PWR);
    }

    /**
     * 目前直接傳回原本的設備名稱。
     */
    public static String getBetterName(String name) {
        // A null name is passed through unchanged as well.
        return name;
    }

    /**
     * Each array index is the code the sensor reports, so entries must keep their order. Inserting
     * or moving one shifts the meaning of every later code.
     */
    private static String[] mBleBodyLocation = {
            "other",
            "chest",
            "wrist",
            "finger",
            "hand",
            "ear hole",
            "foot",
    };
    public static String getBleBodyLocation(int val) {
        // Only the upper bound is checked, so val must be non-negative. For example, 6 gives
        // "foot" and 7 or more gives "unknown".
        if (val < mBleBodyLocation.length)
            return mBleBodyLocation[val];
        else
            return "unknown";
    }

    /**
     * Fifteen entries cover codes 0..14; like the body table, position equals code.
     */
    private static String[] mBleSetupLocation = {
            "other",
            "top of shoe",
            "in shoe",
            "hip",
            "front wheel",
            "left crank",
            "right crank",
            "left pedal",
            "right pedal",
            "front hub",
            "rear dropout",
            "chainstay",
            "rear wheel",
            "rear hub",
            "chest",
    };
    public static String getBleSetupLocation(int val) {
        // Same rule as getBleBodyLocation: 14 gives "chest", 15 or more gives "unknown", and
        // negative input is not handled.
        if (val < mBleSetupLocation.length)
            return mBleSetupLocation[val];
        else
            return "unknown";
    }

    public static String getAntPlusManufacturer(int id, String defaultVal) {
        // SparseArray.get with a default returns defaultVal when the id has no entry. For example,
        // getAntPlusManufacturer(2, "x") returns "x".
        return mAntPlusManufacturerList.get(id, defaultVal);
    }

    public static DeviceInfo.Type toCommonDevType(DeviceType type) {
        // A null type is simply not a key, so it also yields UNKNOWN rather than throwing.
        if (mTypeMap.containsKey(type))
            return mTypeMap.get(type);
        else
            return DeviceInfo.Type.UNKNOWN;
    }

    /**
     * Turns the coarse ANT+ battery status into a percentage-like number in steps of 20 from NEW
     * down to CRITICAL, so it can sit beside BLE battery levels.
     */
    public static int getAntPlusBatteryLevel(BatteryStatus batteryStatus) {
        // Stays -1 for any status constant not listed in the switch.
        int level = -1;
        // A switch on a null enum throws NullPointerException, so batteryStatus must not be null.
        switch (batteryStatus) {
            case NEW:
                level = 100;
                break;
            case GOOD:
                level = 80;
                break;
            case OK:
                level = 60;
                break;
            case LOW:
                level = 40;
                break;
            case CRITICAL:
                level = 20;
                break;
            case INVALID:
                // INVALID maps to 0, which is a valid-looking level. The two negative values are
                // what mark statuses with no level.
                level = 0;
                break;
            case UNRECOGNIZED:
                // -2 keeps UNRECOGNIZED apart from the -1 given to unlisted constants.
                level = -2;
                break;
        }
        return level;
    }

    /**
     * Appearance definition
     */

    public static final int BLE_APPEARANCE_HRM = 833;
    public static final int BLE_APPEARANCE_PWR = 1156;
    public static final int BLE_APPEARANCE_CSC = 1157;
}
