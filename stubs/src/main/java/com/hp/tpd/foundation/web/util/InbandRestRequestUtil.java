/*
 * Stand-in for the management server's in-band REST client: real HTTP calls to this server. The
 * body is read at once and buffered, so getEntity() answers it as text and readEntity still works.
 */
package com.hp.tpd.foundation.web.util;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.web.WebTargetHelper;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class InbandRestRequestUtil {
    private static final String URI_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            + "-._~:/?#[]@!$&'()*+,;=";

    public static Response get(String url, String sessionToken, String cookie, String acceptLanguage)
            throws BaseException {
        Invocation.Builder builder = request(url, sessionToken);
        if (cookie != null) {
            builder.header(HttpHeaders.COOKIE, cookie);
        }
        if (acceptLanguage != null) {
            builder.header(HttpHeaders.ACCEPT_LANGUAGE, acceptLanguage);
        }
        return buffered(builder.build("GET"));
    }

    public static Response post(String url, String sessionToken, String body) throws BaseException {
        return buffered(request(url, sessionToken).build("POST", json(body)));
    }

    public static Response put(String url, String sessionToken, String body) throws BaseException {
        return buffered(request(url, sessionToken).build("PUT", json(body)));
    }

    private static Entity<String> json(String body) {
        return Entity.entity(body == null ? "" : body, MediaType.APPLICATION_JSON_TYPE);
    }

    private static Invocation.Builder request(String url, String sessionToken) {
        Invocation.Builder builder = WebTargetHelper.getResteasyClient(false).target(URI.create(encode(url)))
                .request(MediaType.APPLICATION_JSON_TYPE);
        if (sessionToken != null) {
            builder.header(HttpHeaders.AUTHORIZATION, sessionToken);
        }
        return builder;
    }

    private static Response buffered(Invocation invocation) throws BaseException {
        try {
            Response response = invocation.invoke();
            if (response.hasEntity()) {
                response.bufferEntity();
                response.readEntity(String.class);
            }
            return response;
        } catch (ProcessingException e) {
            throw new BaseException("Request failed: " + e.getMessage(), e);
        }
    }

    /**
     * Characters a URI cannot hold are percent-encoded as UTF-8; an existing %XX is kept.
     */
    static String encode(String url) {
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (URI_CHARACTERS.indexOf(c) >= 0 || (c == '%' && i + 2 < url.length()
                    && Character.digit(url.charAt(i + 1), 16) >= 0 && Character.digit(url.charAt(i + 2), 16) >= 0)) {
                encoded.append(c);
            } else {
                for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
                    encoded.append(String.format("%%%02X", b & 0xff));
                }
            }
        }
        return encoded.toString();
    }

    public static String serializeToString(Response response) throws BaseException {
        Object entity = response.getEntity();
        if (entity == null || entity instanceof String) {
            return (entity == null) ? "" : (String) entity;
        }
        response.bufferEntity();
        return response.readEntity(String.class);
    }

    public static JSONObject parseJSONString(Response response) throws BaseException {
        String body = serializeToString(response);
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new BaseException("Invalid JSON: \"" + body.substring(0, Math.min(body.length(), 1024)) + "\"", e);
        }
    }

    public static JSONObject serializeToJSON(Response response) throws BaseException {
        return parseJSONString(response);
    }
}
