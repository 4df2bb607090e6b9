/*
 * Stand-in for the management server's client-facing status values; each prints as the status
 * text a client reads.
 */
package com.hp.tpd.share.web.wrappers.base;

public enum AtlasState {
    OK("ok"), WARNING("warning"), CRITICAL("critical"), UNKNOWN("unknown");

    private final String text;

    AtlasState(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
