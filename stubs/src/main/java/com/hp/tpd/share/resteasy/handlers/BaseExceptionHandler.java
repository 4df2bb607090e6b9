/*
 * Stand-in for the management server's BaseException mapper: the exception's status with a JSON
 * error body naming the service.
 */
package com.hp.tpd.share.resteasy.handlers;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.HttpHeaderUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.json.JSONObject;

public class BaseExceptionHandler implements ExceptionMapper<BaseException> {
    private final String serviceName;

    public BaseExceptionHandler(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public Response toResponse(BaseException e) {
        return toResponse(e, serviceName);
    }

    public static Response toResponse(BaseException e, String serviceName) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("service", serviceName);
        body.put("code", e.getHttpStatusCode());
        body.put("message", e.getMessage());
        if (e.getExtendedErrorKey() != null) {
            body.put("errorKey", e.getExtendedErrorKey());
            body.put("errorArgs", Arrays.asList(e.getExtendedErrorArgs()));
        }
        return HttpHeaderUtil.addHeadersAndBuild(Response.status(e.getHttpStatusCode())
                .type(MediaType.APPLICATION_JSON_TYPE).entity(new JSONObject(body).toString()));
    }
}
