/*
 * Stand-in for the management server's URI helper: a path on the server root of a base URI.
 */
package com.hp.tpd.share.web;

import java.net.URI;

public class URIUtil {

    public static URI buildServiceURI(URI baseUri, String path) {
        String root = baseUri.getScheme() + "://" + baseUri.getRawAuthority();
        return URI.create(root + (path.startsWith("/") ? "" : "/") + path);
    }
}
