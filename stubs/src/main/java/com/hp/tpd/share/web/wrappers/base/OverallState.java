/*
 * Stand-in for the storage systems' overall state of an object, with the numeric codes the
 * stand-in data store gives.
 */
package com.hp.tpd.share.web.wrappers.base;

public enum OverallState {
    NORMAL(1), DEGRADED(2), FAILED(3), UNKNOWN(99);

    private final int code;

    OverallState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static OverallState getState(int code) {
        for (OverallState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
