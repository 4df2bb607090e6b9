/*
 * Stand-in for the management server's hypermedia helper: the URI of a resource of a view
 * service, /<plugin>/REST/<service>/systems/<ids[0]>[/<type>s/<ids[1]>]<suffix>, on the server
 * root.
 */
package com.hp.tpd.foundation.web;

import com.hp.tpd.share.web.URIUtil;

import javax.ws.rs.core.UriInfo;

public class HypermediaUtil {

    public static String getLinkRelation(String plugin, String service, String type, String suffix, UriInfo uriInfo,
            String... ids) {
        StringBuilder path = new StringBuilder("/").append(plugin).append("/REST/").append(service)
                .append("/systems/").append(ids[0]);
        if (ids.length > 1) {
            path.append("/").append(type).append("s/").append(ids[1]);
        }
        return URIUtil.buildServiceURI(uriInfo.getBaseUri(), path.append(suffix).toString()).toString();
    }
}
