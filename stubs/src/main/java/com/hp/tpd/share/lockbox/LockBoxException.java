/*
 * Stand-in for the management server's credential lock box error.
 */
package com.hp.tpd.share.lockbox;

public class LockBoxException extends Exception {
    private static final long serialVersionUID = 1L;

    public LockBoxException(String message) {
        super(message);
    }
}
