/*
 * Starts StandInHost once per JVM for every test class and wraps java.net.http calls to it. login
 * returns the Authorization value, get builds an encoded query string, and send issues any method
 * with an optional token. The ports and the data directory are set in the static initializer,
 * before the first start call, and base() reads the port back for each request.
 */
package com.hp.tpd.resources.index.web.v1.service;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import standin.StandInHost;

/**
 * The stand-in host, started once for all tests on free ports, and plain HTTP calls to it.
 */
public final class TestHost {
    private static final HttpClient client = HttpClient.newHttpClient();
    private static boolean started;

    static {
        // Each free port is found by binding port 0 and reading the port the system assigned; the
        // socket is closed on return, so the port is free again.
        System.setProperty("server.port", String.valueOf(freePort()));
        System.setProperty("search.port", String.valueOf(freePort()));
        System.setProperty("data.directory", "target/test-data");
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            StandInHost.start();
            started = true;
        }
    }

    public static String base() {
        return "http://localhost:" + System.getProperty("server.port");
    }

    public static String login(String user, String password) throws Exception {
        HttpResponse<String> response = send("POST", "/foundation/REST/sessionservice/sessions", null,
                new JSONObject().put("username", user).put("password", password).toString());
        // Throws a JSONException if the response lacks object.Authorization, for example when the
        // login is rejected.
        return new JSONObject(response.body()).getJSONObject("object").getString("Authorization");
    }

    /**
     * Query pairs name, value, ... are URL-encoded onto the path.
     */
    public static HttpResponse<String> get(String path, String token, String... query) throws Exception {
        // Pairs must come in an even count, because an odd count throws
        // ArrayIndexOutOfBoundsException. Names are appended as given and values are encoded, so
        // ("/p", t, "a", "x y") gives /p?a=x+y.
        StringBuilder uri = new StringBuilder(path);
        for (int i = 0; i < query.length; i += 2) {
            uri.append(i == 0 ? '?' : '&').append(query[i]).append('=')
                    .append(URLEncoder.encode(query[i + 1], StandardCharsets.UTF_8));
        }
        return send("GET", uri.toString(), token, null);
    }

    public static HttpResponse<String> send(String method, String path, String token, String body) throws Exception {
        // Content-Type is always JSON, even without a body; Authorization is sent only for a
        // non-null token, which the tests rely on to provoke 401.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base() + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            request.header("Authorization", token);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
