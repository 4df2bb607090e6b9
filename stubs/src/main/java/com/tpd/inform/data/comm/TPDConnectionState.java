/*
 * Stand-in for the storage-system API's connection states of a trusted credential.
 */
package com.tpd.inform.data.comm;

public enum TPDConnectionState {
    CONNECTED, DISCONNECTED
}
