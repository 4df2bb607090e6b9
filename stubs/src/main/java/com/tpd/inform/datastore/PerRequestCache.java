/*
 * Stand-in for the storage-system data store's per-request cache: marks the current thread as
 * inside a request.
 */
package com.tpd.inform.datastore;

public class PerRequestCache {
    private static final ThreadLocal<Boolean> active = new ThreadLocal<>();

    public static void create() {
        active.set(Boolean.TRUE);
    }

    public static void unset() {
        active.remove();
    }
}
