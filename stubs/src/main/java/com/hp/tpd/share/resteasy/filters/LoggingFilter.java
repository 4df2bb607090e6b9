/*
 * Stand-in for the management server's request logging filter: logs each request with its
 * response status.
 */
package com.hp.tpd.share.resteasy.filters;

import com.hp.tpd.share.logger.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

public class LoggingFilter implements ContainerResponseFilter {
    private static final Logger logger = Logger.getLogger(LoggingFilter.class);

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        logger.info(request.getMethod() + " " + request.getUriInfo().getRequestUri() + " -> " + response.getStatus());
    }
}
