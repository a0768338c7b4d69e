// Stand-in for the ANT+ Android SDK (see README): no ANT radio or plugin service is driven here.
package com.dsi.ant;

import android.content.Context;

/** Tells whether the phone has ANT hardware, as a system feature of the PackageManager. */
public class AntSupportChecker {
    public static final String FEATURE_ANT = "com.dsi.ant.feature.ant";

    public static boolean hasAntFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(FEATURE_ANT);
    }
}
