/*
 * Checks against the shared test host that the two appliance endpoints answer 200 when no session
 * token is sent.
 */
package com.hp.tpd.resources.index.web.v1.service;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ApplianceRestV1Test {

    @BeforeClass
    public static void startHost() throws Exception {
        // Runs once, before any test of this class.
        TestHost.start();
    }

    @Test
    public void eulaStatusAndFirmwareNotificationAnswerOkWithoutASession() throws Exception {
        assertEquals(200, TestHost.get("/rest/appliance/eula/status", null).statusCode());
        assertEquals(200, TestHost.get("/rest/appliance/firmware/notification", null).statusCode());
    }
}
