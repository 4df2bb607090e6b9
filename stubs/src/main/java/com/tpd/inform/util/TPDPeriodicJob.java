/*
 * Stand-in for the storage-system API's periodic job: each run takes the job's thread name and
 * context; an exception is logged and the job goes on.
 */
package com.tpd.inform.util;

import com.hp.tpd.share.logger.Logger;

import java.util.concurrent.TimeUnit;

public abstract class TPDPeriodicJob implements Runnable {
    private static final Logger logger = Logger.getLogger(TPDPeriodicJob.class);

    public abstract int getInterval();

    public abstract TimeUnit getIntervalUnits();

    protected abstract String getThreadName();

    protected abstract TPDThreadContext updateThreadContext(TPDThreadContext context);

    public abstract void _run();

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(getThreadName());
        try {
            updateThreadContext(new TPDThreadContext());
            _run();
        } catch (Throwable t) {
            logger.error("Periodic job " + getThreadName() + " failed", t);
        } finally {
            thread.setName(oldName);
        }
    }
}
