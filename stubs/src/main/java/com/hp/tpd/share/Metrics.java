/*
 * Stand-in for the management server's metrics registry: a recorded duration is logged at debug
 * level.
 */
package com.hp.tpd.share;

import com.google.common.base.Stopwatch;
import com.hp.tpd.share.logger.Logger;

import java.util.concurrent.TimeUnit;

public class Metrics {
    private static final Logger logger = Logger.getLogger(Metrics.class);

    public static void manualRecord(String name, Stopwatch stopwatch) {
        logger.debugf("%s took %d ms", name, stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }
}
