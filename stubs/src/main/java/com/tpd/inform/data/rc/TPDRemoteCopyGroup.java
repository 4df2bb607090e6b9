/*
 * Stand-in for the storage-system API's remote-copy group, an "rc-groups" resource of the
 * stand-in data; its overall state follows its status.
 */
package com.tpd.inform.data.rc;

import com.hp.tpd.share.web.wrappers.util.WrapperUtil;

import java.util.Map;

public class TPDRemoteCopyGroup {
    private final Map<String, Object> data;

    public TPDRemoteCopyGroup(Map<String, Object> data) {
        this.data = data;
    }

    public String getUID() {
        return (String) data.get("uid");
    }

    public int getOverallState() {
        return WrapperUtil.getOverallStateFromAtlas((String) data.get("status")).getCode();
    }
}
