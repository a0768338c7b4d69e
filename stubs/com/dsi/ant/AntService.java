// Stand-in for the ANT+ Android SDK (see README): no ANT radio or plugin service is driven here.
package com.dsi.ant;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** The installed ANT Radio Service, read from the PackageManager. */
public class AntService {
    private static final String PACKAGE = "com.dsi.ant.service.socket";

    /** The installed version code, or 0 when the service is not installed. */
    public static int getVersionCode(Context context) {
        PackageInfo info = getInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /** The installed version name, or "-" when the service is not installed. */
    public static String getVersionName(Context context) {
        PackageInfo info = getInfo(context);
        return info == null ? "-" : info.versionName;
    }

    private static PackageInfo getInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
