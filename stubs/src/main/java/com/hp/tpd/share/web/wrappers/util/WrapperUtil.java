/*
 * Stand-in for the management server's state conversions between storage-system states and the
 * status texts clients read.
 */
package com.hp.tpd.share.web.wrappers.util;

import com.hp.tpd.share.web.wrappers.base.AtlasState;
import com.hp.tpd.share.web.wrappers.base.OverallState;

public class WrapperUtil {

    public static AtlasState getAtlasStatus(OverallState state) {
        switch (state) {
            case NORMAL:
                return AtlasState.OK;
            case DEGRADED:
                return AtlasState.WARNING;
            case FAILED:
                return AtlasState.CRITICAL;
            default:
                return AtlasState.UNKNOWN;
        }
    }

    public static OverallState getOverallStateFromAtlas(String status) {
        switch (status == null ? "" : status.toLowerCase()) {
            case "ok":
                return OverallState.NORMAL;
            case "warning":
                return OverallState.DEGRADED;
            case "critical":
                return OverallState.FAILED;
            default:
                return OverallState.UNKNOWN;
        }
    }
}
