/*
 * Stand-in for the storage-system data store: the volumes of the stand-in data, by uid or by
 * system and name.
 */
package com.tpd.inform.datastore;

import com.tpd.inform.data.provisioning.TPDVolume;

import java.util.Map;

import standin.StandInData;

public class TPDDataStore {
    private static final TPDDataStore instance = new TPDDataStore();
    private static final String VOLUMES = "virtual-volumes";

    public static TPDDataStore getInstance() {
        return instance;
    }

    /**
     * Only volumes are held, so any other type is a ClassCastException.
     */
    public <T> T getByName(Class<T> type, String arrayUid, String name) {
        return type.cast(volume(StandInData.get().find(VOLUMES, arrayUid, "name", name)));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String uid) {
        Map<String, Object> resource = StandInData.get().find("uid", uid);
        return (T) ((resource != null && VOLUMES.equals(resource.get("category"))) ? volume(resource) : null);
    }

    private static TPDVolume volume(Map<String, Object> resource) {
        return (resource == null) ? null : new TPDVolume(resource);
    }
}
