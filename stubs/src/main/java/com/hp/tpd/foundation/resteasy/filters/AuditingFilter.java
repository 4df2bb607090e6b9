/*
 * Stand-in for the management server's auditing filter: one audit line (user, method, path,
 * status) for each request that changes state.
 */
package com.hp.tpd.foundation.resteasy.filters;

import com.hp.tpd.share.logger.Logger;

import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;

import standin.StandInData;

public class AuditingFilter implements ContainerResponseFilter {
    private static final Logger logger = Logger.getLogger(AuditingFilter.class);

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        String method = request.getMethod();
        if (method.equals("GET") || method.equals("HEAD") || method.equals("OPTIONS")) {
            return;
        }
        Map<String, Object> user = StandInData.get().sessionUser(request.getHeaderString(HttpHeaders.AUTHORIZATION));
        logger.info("AUDIT user=" + ((user == null) ? "-" : user.get("name")) + " " + method + " "
                + request.getUriInfo().getPath() + " status=" + response.getStatus());
    }
}
