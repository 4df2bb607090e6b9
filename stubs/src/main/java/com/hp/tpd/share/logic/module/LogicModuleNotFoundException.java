/*
 * Stand-in for the management server's error for a logic module that is not loaded.
 */
package com.hp.tpd.share.logic.module;

public class LogicModuleNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;
}
