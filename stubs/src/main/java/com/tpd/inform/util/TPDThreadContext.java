/*
 * Stand-in for the storage-system API's thread context, handed to a periodic job before each run.
 */
package com.tpd.inform.util;

public class TPDThreadContext {
}
