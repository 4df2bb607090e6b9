/*
 * Stand-in for the management server's plug-in registry, read from the stand-in data's
 * categories: their notification types, collection URIs and child link relations.
 */
package com.hp.tpd.foundation.registration;

import com.hp.tpd.share.web.URIUtil;
import com.tpd.inform.data.notification.TPDNotificationType;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

import standin.StandInData;

@SuppressWarnings("unchecked")
public class PluginInfo {
    public static final Map<String, TPDNotificationType> CATEGORY_2_NOTIFTYPE_MAP = new HashMap<>();

    static {
        for (Map.Entry<String, Map<String, Object>> entry : StandInData.get().categories().entrySet()) {
            Object type = entry.getValue().get("notificationType");
            if (type != null) {
                CATEGORY_2_NOTIFTYPE_MAP.put(entry.getKey(), TPDNotificationType.valueOf((String) type));
            }
        }
    }

    /**
     * One category's own collection, or for several the generic collection that takes category
     * parameters.
     */
    public static URI getResourceURI(List<String> categories, UriInfo uriInfo) {
        Map<String, Object> category = (categories.size() == 1) ? StandInData.get().category(categories.get(0)) : null;
        String path = (category != null) ? (String) category.get("collection") : StandInData.get().setting("genericCollection");
        return URIUtil.buildServiceURI(uriInfo.getBaseUri(), path);
    }

    public static List<String> getChildrenRELs(String category) {
        Map<String, Object> definition = StandInData.get().category(category);
        List<String> rels = (definition == null) ? null : (List<String>) definition.get("childRELs");
        return (rels == null) ? Collections.<String>emptyList() : rels;
    }
}
