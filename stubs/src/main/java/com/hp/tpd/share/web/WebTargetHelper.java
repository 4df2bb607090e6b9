/*
 * Stand-in for the management server's REST client helper: plain JSON calls through one shared
 * RESTEasy client.
 */
package com.hp.tpd.share.web;

import com.hp.tpd.share.BaseException;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.plugins.providers.RegisterBuiltin;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

public class WebTargetHelper {
    private static ResteasyClient client;

    /**
     * The client has its own provider factory, so it does not share providers with the server
     * deployments in this process.
     */
    public static synchronized ResteasyClient getResteasyClient(boolean unused) {
        if (client == null) {
            ResteasyProviderFactory providers = new ResteasyProviderFactory();
            RegisterBuiltin.register(providers);
            client = new ResteasyClientBuilder()
                    .providerFactory(providers)
                    .connectionPoolSize(64)
                    .maxPooledPerRoute(64)
                    .establishConnectionTimeout(10, TimeUnit.SECONDS)
                    .socketTimeout(120, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public static Response get(String url) throws BaseException {
        return request(getResteasyClient(false), url, null).get();
    }

    public static Response post(String url, String body) throws BaseException {
        return post(getResteasyClient(false), url, null, body);
    }

    public static Response post(String url, String token, String body) throws BaseException {
        return post(getResteasyClient(false), url, token, body);
    }

    public static Response post(ResteasyClient client, String url, String token, String body) throws BaseException {
        return request(client, url, token).post(Entity.entity(body, MediaType.APPLICATION_JSON_TYPE));
    }

    public static Response delete(String url) throws BaseException {
        return request(getResteasyClient(false), url, null).delete();
    }

    private static Invocation.Builder request(ResteasyClient client, String url, String token) {
        Invocation.Builder builder = client.target(url).request(MediaType.APPLICATION_JSON_TYPE);
        if (token != null) {
            builder.header(HttpHeaders.AUTHORIZATION, token);
        }
        return builder;
    }
}
