/*
 * Stand-in for the storage-system API's job scheduler: periodic jobs on a scheduled executor.
 */
package com.tpd.inform.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class TPDJobScheduler {
    private static final TPDJobScheduler instance = new TPDJobScheduler();

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "TPDJobScheduler");
        thread.setDaemon(true);
        return thread;
    });

    public static TPDJobScheduler getInstance() {
        return instance;
    }

    /**
     * The first run comes after delay, in the job's interval units, then one every interval.
     */
    public void schedulePeriodic(TPDPeriodicJob job, int delay) {
        executor.scheduleAtFixedRate(job, delay, job.getInterval(), job.getIntervalUnits());
    }

    /**
     * The first run comes at once, then each one an interval after the last ended.
     */
    public void schedulePeriodicWithFixedDelay(TPDPeriodicJob job) {
        executor.scheduleWithFixedDelay(job, 0, job.getInterval(), job.getIntervalUnits());
    }
}
