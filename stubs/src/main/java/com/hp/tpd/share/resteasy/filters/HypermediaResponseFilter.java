/*
 * Stand-in for the management server's hypermedia response filter: responses pass through as
 * they are.
 */
package com.hp.tpd.share.resteasy.filters;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

public class HypermediaResponseFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
    }
}
