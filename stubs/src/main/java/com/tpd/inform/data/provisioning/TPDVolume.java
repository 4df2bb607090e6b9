/*
 * Stand-in for the storage-system API's volume, a "virtual-volumes" resource of the stand-in
 * data; its overall state follows its status.
 */
package com.tpd.inform.data.provisioning;

import com.hp.tpd.share.web.wrappers.util.WrapperUtil;

import java.util.Map;

public class TPDVolume {
    private final Map<String, Object> data;

    public TPDVolume(Map<String, Object> data) {
        this.data = data;
    }

    public String getUID() {
        return (String) data.get("uid");
    }

    public String getArrayUID() {
        return (String) data.get("systemWWN");
    }

    public String getRemoteCopyGroup() {
        return (String) data.get("remoteCopyGroup");
    }

    public int getOverallState() {
        return WrapperUtil.getOverallStateFromAtlas((String) data.get("status")).getCode();
    }
}
