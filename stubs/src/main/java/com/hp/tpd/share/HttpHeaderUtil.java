/*
 * Stand-in for the management server's response header helper: adds the no-cache headers and
 * builds the response.
 */
package com.hp.tpd.share;

import javax.ws.rs.core.Response;

public class HttpHeaderUtil {

    public static Response addHeadersAndBuild(Response.ResponseBuilder builder) {
        return builder.header("Cache-Control", "no-cache, no-store, must-revalidate")
                .header("Pragma", "no-cache")
                .header("Expires", "0")
                .build();
    }
}
