/*
 * Translates raw codes reported by ANT+ and BLE sensors into values the rest of the app uses. BLE
 * location codes become text, ANT+ manufacturer ids become names, ANT+ device types convert to and
 * from CommonDevice.Type, and ANT+ battery status becomes a rough percentage. Every table is
 * static and is filled once in the static initializer, then only read. That makes each method a
 * plain lookup with a fallback for codes not in its table.
 */
package com.galvabex.sport.signals.hal;

import android.util.SparseArray;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.HashMap;
import java.util.Map;

public class CommonDeviceHelper {

    /**
     * Public constants for callers to compare with a BLE appearance value; nothing in this class
     * reads them.
     */
    public final static int  BLE_APPEARANCE_HRM  = 0x0341;
    public final static int  BLE_APPEARANCE_CSC  = 0x0485;
    public final static int  BLE_APPEARANCE_PWR  = 0x0484; // cycling: power meter

    /**
     * Indexed directly by the BLE body location code, so entry order is the code: index 0 is
     * "other" and index 2 is "wrist".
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

    /**
     * Indexed directly by the BLE sensor location code and holds codes 0 to 14, so
     * getBleSetupLocation answers "unknown" for 15 and up.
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

    /**
     * Keyed by ANT+ manufacturer id. The ids are not contiguous: 2, 41, 74 and 75 are absent, and
     * the list jumps from 93 to 255. A SparseArray holds such gaps without empty slots, and absent
     * ids fall back to the caller's default.
     */
    private static SparseArray<String> mAntPlusManufacturerList = new SparseArray<String>();
    /**
     * These two maps are inverses of each other with the same three pairs. Adding a type to one
     * without the other makes the conversions disagree in one direction.
     */
    private static Map<DeviceType, CommonDevice.Type> mAntDevTypeToCommon = new HashMap<DeviceType, CommonDevice.Type>();
    private static Map<CommonDevice.Type, DeviceType> mCommonDevTypeToAnt = new HashMap<CommonDevice.Type, DeviceType>();

    /**
     * Runs once when the class is loaded, before any static method can read the tables.
     */
    static
    {
        mAntPlusManufacturerList.put(1,   "Garmin");
        mAntPlusManufacturerList.put(3,   "Zephyr");
        mAntPlusManufacturerList.put(4,   "Dayton");
        mAntPlusManufacturerList.put(5,   "IDT");
        mAntPlusManufacturerList.put(6,   "SRM");
        mAntPlusManufacturerList.put(7,   "Quarq");
        mAntPlusManufacturerList.put(8,   "iBike");
        mAntPlusManufacturerList.put(9,   "Saris");
        mAntPlusManufacturerList.put(10,  "Spark HK");
        mAntPlusManufacturerList.put(11,  "Tanita");
        mAntPlusManufacturerList.put(12,  "Echowell");
        mAntPlusManufacturerList.put(13,  "Dynastream OEM");
        mAntPlusManufacturerList.put(14,  "Nautilus");
        mAntPlusManufacturerList.put(15,  "Dynastream");
        mAntPlusManufacturerList.put(16,  "Timex");
        mAntPlusManufacturerList.put(17,  "Metrigear");
        mAntPlusManufacturerList.put(18,  "Xelic");
        mAntPlusManufacturerList.put(19,  "Beurer");
        mAntPlusManufacturerList.put(20,  "Cardio Sport");
        mAntPlusManufacturerList.put(21,  "A&D");
        mAntPlusManufacturerList.put(22,  "HMM");
        mAntPlusManufacturerList.put(23,  "Suunto");
        mAntPlusManufacturerList.put(24,  "Thita Elektronik");
        mAntPlusManufacturerList.put(25,  "G-Pulse");
        mAntPlusManufacturerList.put(26,  "Clean Mobile");
        mAntPlusManufacturerList.put(27,  "Pedal Brain");
        mAntPlusManufacturerList.put(28,  "Peaksware");
        mAntPlusManufacturerList.put(29,  "Saxonar");
        mAntPlusManufacturerList.put(30,  "Lemond Fitness");
        mAntPlusManufacturerList.put(31,  "Dexcom");
        mAntPlusManufacturerList.put(32,  "Wahoo Fitness");
        mAntPlusManufacturerList.put(33,  "Octane Fitness");
        mAntPlusManufacturerList.put(34,  "Archinoetics");
        mAntPlusManufacturerList.put(35,  "The Hurt Box");
        mAntPlusManufacturerList.put(36,  "Citizen Systems");
        mAntPlusManufacturerList.put(37,  "Magellan");
        mAntPlusManufacturerList.put(38,  "Osynce");
        mAntPlusManufacturerList.put(39,  "Holux");
        mAntPlusManufacturerList.put(40,  "Concept 2");
        mAntPlusManufacturerList.put(42,  "One Giant Leap");
        mAntPlusManufacturerList.put(43,  "Ace Sensor");
        mAntPlusManufacturerList.put(44,  "Brim Brothers");
        mAntPlusManufacturerList.put(45,  "Xplova");
        mAntPlusManufacturerList.put(46,  "Perception Digital");
        mAntPlusManufacturerList.put(47,  "BF1 Systems");
        mAntPlusManufacturerList.put(48,  "Pioneer");
        mAntPlusManufacturerList.put(49,  "Spantec");
        mAntPlusManufacturerList.put(50,  "Metalogics");
        mAntPlusManufacturerList.put(51,  "4iiiis");
        mAntPlusManufacturerList.put(52,  "Seiko Epson");
        mAntPlusManufacturerList.put(53,  "Seiko Epson OEM");
        mAntPlusManufacturerList.put(54,  "Ifor Powell");
        mAntPlusManufacturerList.put(55,  "Maxwell Guider");
        mAntPlusManufacturerList.put(56,  "Star Trac");
        mAntPlusManufacturerList.put(57,  "Breakaway");
        mAntPlusManufacturerList.put(58,  "Alatech Technology Ltd.");
        mAntPlusManufacturerList.put(59,  "Mio Technology Europe");
        mAntPlusManufacturerList.put(60,  "Rotor");
        mAntPlusManufacturerList.put(61,  "Geonaute");
        mAntPlusManufacturerList.put(62,  "ID Bike");
        mAntPlusManufacturerList.put(63,  "Specialized");
        mAntPlusManufacturerList.put(64,  "Wtek");
        mAntPlusManufacturerList.put(65,  "Physical Enterprises");
        mAntPlusManufacturerList.put(66,  "North Pole Engineering");
        mAntPlusManufacturerList.put(67,  "Bkool");
        mAntPlusManufacturerList.put(68,  "Cat-Eye");
        mAntPlusManufacturerList.put(69,  "Stages Cycling");
        mAntPlusManufacturerList.put(70,  "Sigma Sport");
        mAntPlusManufacturerList.put(71,  "Tomtom");
        mAntPlusManufacturerList.put(72,  "Peripedal");
        mAntPlusManufacturerList.put(73,  "Wattbike");
        mAntPlusManufacturerList.put(76,  "Moxy");
        mAntPlusManufacturerList.put(77,  "Ciclosport");
        mAntPlusManufacturerList.put(78,  "Powerbahn");
        mAntPlusManufacturerList.put(79,  "Acorn Projects APS");
        mAntPlusManufacturerList.put(80,  "Lifebeam");
        mAntPlusManufacturerList.put(81,  "Bontrager");
        mAntPlusManufacturerList.put(82,  "Wellgo");
        mAntPlusManufacturerList.put(83,  "Scosche");
        mAntPlusManufacturerList.put(84,  "Magura");
        mAntPlusManufacturerList.put(85,  "Woodway");
        mAntPlusManufacturerList.put(86,  "Elite");
        mAntPlusManufacturerList.put(87,  "Nielsen Kellerman");
        mAntPlusManufacturerList.put(88,  "DK City");
        mAntPlusManufacturerList.put(89,  "Tacx");
        mAntPlusManufacturerList.put(90,  "Direction Technology");
        mAntPlusManufacturerList.put(91,  "Magtonic");
        mAntPlusManufacturerList.put(92,  "1 Partcarbon");
        mAntPlusManufacturerList.put(93,  "Inside Ride Technologies");
        mAntPlusManufacturerList.put(255, "Development");
        mAntPlusManufacturerList.put(257, "Healthandlife");
        mAntPlusManufacturerList.put(258, "Lezyne");
        mAntPlusManufacturerList.put(259, "Scribe Labs");
        mAntPlusManufacturerList.put(5759,"Actigraphcorp");

        // Only heart rate, bike speed/cadence and bike power are mapped; any other DeviceType
        // becomes UNKNOWN in toCommonDevType.
        mAntDevTypeToCommon.put(DeviceType.HEARTRATE,    CommonDevice.Type.HRM);
        mAntDevTypeToCommon.put(DeviceType.BIKE_SPDCAD,  CommonDevice.Type.CSC);
        mAntDevTypeToCommon.put(DeviceType.BIKE_POWER,   CommonDevice.Type.PWR);

        // CommonDevice.Type.UNKNOWN has no entry here, so toAntDevType turns it into
        // DeviceType.UNKNOWN.
        mCommonDevTypeToAnt.put(CommonDevice.Type.HRM,   DeviceType.HEARTRATE);
        mCommonDevTypeToAnt.put(CommonDevice.Type.CSC,   DeviceType.BIKE_SPDCAD);
        mCommonDevTypeToAnt.put(CommonDevice.Type.PWR,   DeviceType.BIKE_POWER);
    }


    /**
     * Code 2 gives "wrist", while 7, one past the last index 6, gives "unknown".
     */
    public static String getBleBodyLocation(int code) {
        if (code < mBleBodyLocation.length)
            return mBleBodyLocation[code];
        return "unknown";
    }


    /**
     * Same lookup for setup location: code 14 gives "chest" and code 15 gives "unknown".
     */
    public static String getBleSetupLocation(int code) {
        if (code < mBleSetupLocation.length)
            return mBleSetupLocation[code];
        return "unknown";
    }


    /**
     * SparseArray.get returns defStr for any id not put in the static block, such as 41 or 94.
     */
    public static String getAntPlusManufacturer(int code, String defStr) {
        return mAntPlusManufacturerList.get(code, defStr);
    }


    /**
     * Checks containsKey first, so an unmapped type yields UNKNOWN instead of the null that
     * HashMap.get would return. A null type also gives UNKNOWN, since no null key is stored.
     */
    public static CommonDevice.Type toCommonDevType(DeviceType type) {
        if (mAntDevTypeToCommon.containsKey(type))
            return mAntDevTypeToCommon.get(type);
        return CommonDevice.Type.UNKNOWN;
    }


    /**
     * Mirror of toCommonDevType. HRM, CSC and PWR map back to their ANT+ types, and UNKNOWN or any
     * unmapped value yields DeviceType.UNKNOWN.
     */
    public static DeviceType toAntDevType(CommonDevice.Type type) {
        if (mCommonDevTypeToAnt.containsKey(type))
            return mCommonDevTypeToAnt.get(type);
        return DeviceType.UNKNOWN;
    }


    /**
     * Turns the coarse ANT+ battery status into a percentage-like number in steps of 20, so GOOD
     * gives 80 and CRITICAL gives 20.
     */
    public static int getAntPlusBatteryLevel(BatteryStatus status) {
        // Stays -1 if status matches none of the listed cases, which keeps it distinct from
        // INVALID (0) and UNRECOGNIZED (-2).
        int level = -1;

        switch (status) {
            case NEW:      level = 100; break;
            case GOOD:     level = 80;  break;
            case OK:       level = 60;  break;
            case LOW:      level = 40;  break;
            case CRITICAL: level = 20;  break;
            case INVALID:  level = 0;   break;
            case UNRECOGNIZED: level = -2; break;
        }
        return level;
    }
}
