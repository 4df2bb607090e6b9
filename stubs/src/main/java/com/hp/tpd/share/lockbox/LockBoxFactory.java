/*
 * Stand-in for the management server's credential lock box: one instance per box name.
 */
package com.hp.tpd.share.lockbox;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LockBoxFactory {
    private static final Map<String, LockBoxFactory> boxes = new ConcurrentHashMap<>();

    public static LockBoxFactory getInstance(String name) {
        return boxes.computeIfAbsent(name, key -> new LockBoxFactory());
    }
}
