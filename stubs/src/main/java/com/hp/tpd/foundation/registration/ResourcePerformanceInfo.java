/*
 * Stand-in for the management server's registry of performance services: the stand-in
 * performance service's URI for a category, a system and, optionally, one resource.
 */
package com.hp.tpd.foundation.registration;

import com.hp.tpd.share.web.URIUtil;

import java.net.URI;

import javax.ws.rs.core.UriInfo;

import standin.StandInData;

public class ResourcePerformanceInfo {

    public static URI getResourcePerformanceURI(String category, UriInfo uriInfo, String systemWWN, String resourceUID) {
        String path = StandInData.get().setting("performanceService") + "/systems/" + systemWWN + "/" + category
                + ((resourceUID == null) ? "" : "/" + resourceUID);
        return URIUtil.buildServiceURI(uriInfo.getBaseUri(), path);
    }
}
