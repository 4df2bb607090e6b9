/*
 * Stand-in for the management server's error for a backend reply that must not be cached: it
 * carries that reply.
 */
package com.hp.tpd.share.web.cache;

import javax.ws.rs.core.Response;

public class RequestCacheException extends Exception {
    private static final long serialVersionUID = 1L;
    private final transient Response response;

    public RequestCacheException(Response response) {
        super("The backend answered " + response.getStatus());
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
