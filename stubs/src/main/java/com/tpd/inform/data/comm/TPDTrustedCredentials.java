/*
 * Stand-in for the storage-system API's trusted credential: a storage system this server is
 * connected to, read from the stand-in data.
 */
package com.tpd.inform.data.comm;

import java.util.Map;

public class TPDTrustedCredentials {
    private final Map<String, Object> data;

    public TPDTrustedCredentials(Map<String, Object> data) {
        this.data = data;
    }

    public String getUID() {
        return (String) data.get("uid");
    }

    public String getUserName() {
        return (String) data.get("userName");
    }

    public String getPassword() {
        return (String) data.get("password");
    }

    /**
     * The storage system's host name, as the credential names it.
     */
    public String getIpAddress() {
        return (String) data.get("hostName");
    }

    public TPDConnectionState getConnectionState() {
        return TPDConnectionState.valueOf((String) data.get("connectionState"));
    }
}
