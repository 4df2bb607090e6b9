/*
 * Stand-in for the storage-system API's platform check: the sp.platform setting.
 */
package com.tpd.inform.util;

public class TPDSPPlatform {

    public static boolean isRunningOnSP() {
        return Boolean.getBoolean("sp.platform");
    }
}
