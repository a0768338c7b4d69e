// Stand-in for the ANT+ Android SDK (see README): no ANT radio or plugin service is driven here.
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Fewer states than the ANT+ SDK enum.
 */
public enum DeviceState {
    DEAD, SEARCHING, TRACKING
}
