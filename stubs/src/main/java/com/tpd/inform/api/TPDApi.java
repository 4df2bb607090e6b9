/*
 * Stand-in for the storage-system API: the storage systems, trusted credentials and remote-copy
 * groups of the stand-in data.
 */
package com.tpd.inform.api;

import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.rc.TPDRemoteCopyGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInData;

public class TPDApi {
    private static final TPDApi instance = new TPDApi();

    public static TPDApi getInstance() {
        return instance;
    }

    public static TPDStorageArray getStorageArrayByUID(String uid) {
        Map<String, Object> system = system(uid);
        return (system == null) ? null : new TPDStorageArray(system);
    }

    private static Map<String, Object> system(String systemWWN) {
        return StandInData.get().find("systems", systemWWN, "systemWWN", systemWWN);
    }

    public String getArrayName(String systemWWN) {
        Map<String, Object> system = system(systemWWN);
        return (system == null) ? null : (String) system.get("name");
    }

    public boolean isInitialGlobalLoadComplete(String hostName) {
        for (Map<String, Object> credential : StandInData.get().<Map<String, Object>>list("trustedCredentials")) {
            if (credential.get("hostName").equals(hostName)) {
                return Boolean.TRUE.equals(credential.get("initialLoadComplete"));
            }
        }
        return false;
    }

    public RemoteCopyManager getRemoteCopyManager() {
        return new RemoteCopyManager();
    }

    public static class RemoteCopyManager {

        public List<TPDRemoteCopyGroup> getRemoteCopyGroups(TPDStorageArray array, List<String> names) {
            List<TPDRemoteCopyGroup> groups = new ArrayList<>();
            for (String name : names) {
                Map<String, Object> group = StandInData.get().find("rc-groups", array.getUID(), "name", name);
                if (group != null) {
                    groups.add(new TPDRemoteCopyGroup(group));
                }
            }
            return groups;
        }
    }
}
