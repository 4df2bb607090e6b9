/*
 * Stand-in for the management server's shared checked exception: a message, an HTTP status (500
 * unless given or taken from a wrapped BaseException) and an optional extended error key with its
 * arguments.
 */
package com.hp.tpd.share;

public class BaseException extends Exception {
    private static final long serialVersionUID = 1L;

    private int httpStatusCode = 500;
    private String extendedErrorKey;
    private String[] extendedErrorArgs = new String[0];

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
        this.httpStatusCode = statusOf(cause, 500);
    }

    public BaseException(String message, int httpStatusCode, Exception cause) {
        super(message, cause);
        this.httpStatusCode = httpStatusCode;
    }

    public BaseException(int httpStatusCode, Throwable cause) {
        super(cause);
        this.httpStatusCode = httpStatusCode;
    }

    public BaseException(Throwable cause) {
        super(cause);
        this.httpStatusCode = statusOf(cause, 500);
    }

    private static int statusOf(Throwable cause, int otherwise) {
        return (cause instanceof BaseException) ? ((BaseException) cause).getHttpStatusCode() : otherwise;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public BaseException setExtendedErrorMessage(String key, String... args) {
        this.extendedErrorKey = key;
        this.extendedErrorArgs = (args == null) ? new String[0] : args;
        return this;
    }

    public String getExtendedErrorKey() {
        return extendedErrorKey;
    }

    public String[] getExtendedErrorArgs() {
        return extendedErrorArgs;
    }
}
