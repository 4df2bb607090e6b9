/*
 * Stand-in for the storage-system API's storage system, a "systems" resource of the stand-in data.
 */
package com.tpd.inform.data.array;

import java.util.Map;

public class TPDStorageArray {
    private final Map<String, Object> data;

    public TPDStorageArray(Map<String, Object> data) {
        this.data = data;
    }

    public String getUID() {
        return (String) data.get("systemWWN");
    }
}
