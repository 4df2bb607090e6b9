/*
 * Stand-in for the management server's start-up signal: released by the stand-in host once Jetty
 * is up.
 */
package com.hp.tpd.foundation.web;

import java.util.concurrent.CountDownLatch;

public class FoundationInitializedSignal {
    private static final CountDownLatch initialized = new CountDownLatch(1);

    public static void release() {
        initialized.countDown();
    }

    public static void waitForFoundationInitialized() {
        try {
            initialized.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
