/*
 * Stand-in for the management server's logger, over java.util.logging. A leading int argument is
 * a stack-depth hint in the original and is ignored here.
 */
package com.hp.tpd.share.logger;

import java.util.logging.Level;

public class Logger {
    private final java.util.logging.Logger delegate;

    private Logger(Class<?> clazz) {
        this.delegate = java.util.logging.Logger.getLogger(clazz.getName());
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        delegate.log(Level.FINE, message);
    }

    public void debug(String message, Throwable t) {
        delegate.log(Level.FINE, message, t);
    }

    public void debug(int depth, String message) {
        debug(message);
    }

    public void debugf(String format, Object... args) {
        if (isDebugEnabled()) {
            debug(String.format(format, args));
        }
    }

    public void info(String message) {
        delegate.log(Level.INFO, message);
    }

    public void info(String message, Object detail) {
        delegate.log(Level.INFO, message + detail);
    }

    public void warn(String message) {
        delegate.log(Level.WARNING, message);
    }

    public void warn(String message, Throwable t) {
        delegate.log(Level.WARNING, message, t);
    }

    public void warn(int depth, String message) {
        warn(message);
    }

    public void warnf(String format, Object... args) {
        warn(String.format(format, args));
    }

    public void error(String message) {
        delegate.log(Level.SEVERE, message);
    }

    public void error(String message, Throwable t) {
        delegate.log(Level.SEVERE, message, t);
    }

    public void error(int depth, String message, Throwable t) {
        error(message, t);
    }
}
