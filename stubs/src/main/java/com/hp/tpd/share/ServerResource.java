/*
 * Stand-in for the management server's base class of REST resources: the response builders its
 * subclasses call.
 */
package com.hp.tpd.share;

import com.hp.tpd.share.resteasy.handlers.BaseExceptionHandler;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status.Family;

public class ServerResource {

    public ServerResource() {
    }

    protected Response okResponse() {
        return HttpHeaderUtil.addHeadersAndBuild(Response.ok());
    }

    protected Response okResponse(Object entity) {
        return HttpHeaderUtil.addHeadersAndBuild(Response.ok(entity, MediaType.APPLICATION_JSON_TYPE));
    }

    protected Response noContentResponse() {
        return HttpHeaderUtil.addHeadersAndBuild(Response.noContent());
    }

    protected Response statusResponse(int status) {
        return HttpHeaderUtil.addHeadersAndBuild(Response.status(status));
    }

    protected Response statusResponse(BaseException e) {
        return BaseExceptionHandler.toResponse(e, getClass().getSimpleName());
    }

    protected Response serverErrorResponse() {
        return statusResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }

    protected Response serverErrorResponse(String message) {
        return customError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), message, MediaType.TEXT_PLAIN_TYPE);
    }

    /**
     * Same status as the given response, its body as text.
     */
    protected Response customError(Response response) {
        String body;
        if (response.getEntity() instanceof String) {
            body = (String) response.getEntity();
        } else {
            response.bufferEntity();
            body = response.readEntity(String.class);
        }
        return customError(response.getStatus(), body, response.getMediaType());
    }

    protected Response customError(int status, String body, MediaType mediaType) {
        Response.ResponseBuilder builder = Response.status(status).entity(body);
        if (mediaType != null) {
            builder.type(mediaType);
        }
        return HttpHeaderUtil.addHeadersAndBuild(builder);
    }

    protected Response customError(int status, Family family, String body) {
        MediaType type = (body != null && body.trim().startsWith("{")) ? MediaType.APPLICATION_JSON_TYPE : MediaType.TEXT_PLAIN_TYPE;
        return customError(status, body, type);
    }
}
