/*
 * Checks over HTTP against the shared host that the restore failure status answers a logged-in
 * user with a JSON value, and that it refuses both a missing token and an unknown token with 401.
 */
package com.hp.tpd.resources.index.web.v1.service;

import static org.junit.Assert.assertEquals;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class RestoreRestV1Test {

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    @Test
    public void failureStatusNeedsAKnownSessionToken() throws Exception {
        HttpResponse<String> response = TestHost.get("/rest/restores/failure", TestHost.login("alice", "alice-pw"));
        assertEquals(200, response.statusCode());
        assertEquals("im good", new JSONObject(response.body()).getString("value"));

        // A null token sends no Authorization header at all, while the next call sends one that no
        // login produced; even the 401 body is JSON that carries the service field.
        assertEquals(401, TestHost.get("/rest/restores/failure", null).statusCode());
        HttpResponse<String> madeUp = TestHost.get("/rest/restores/failure", "made-up-token");
        assertEquals(401, madeUp.statusCode());
        assertEquals("Resources Index", new JSONObject(madeUp.body()).getString("service"));
    }
}
