/*
 * Stand-in for the management server's runtime exception mapper: a WebApplicationException keeps
 * its own response, any other runtime exception is a 500 with a JSON error body.
 */
package com.hp.tpd.share.resteasy.handlers;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.logger.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class BaseRuntimeExceptionHandler implements ExceptionMapper<RuntimeException> {
    private static final Logger logger = Logger.getLogger(BaseRuntimeExceptionHandler.class);
    private final String serviceName;

    public BaseRuntimeExceptionHandler(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public Response toResponse(RuntimeException e) {
        if (e instanceof WebApplicationException) {
            return ((WebApplicationException) e).getResponse();
        }
        logger.error("Unhandled exception in " + serviceName, e);
        return BaseExceptionHandler.toResponse(new BaseException(e.toString(), 500), serviceName);
    }
}
