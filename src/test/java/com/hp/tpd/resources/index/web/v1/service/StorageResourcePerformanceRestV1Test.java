/*
 * Tests the performance view endpoint over HTTP for a whole system, for one volume and for a
 * category with no data. It also calls the private buildQueryParams by reflection to check how
 * forwarded query parameters are encoded.
 */
package com.hp.tpd.resources.index.web.v1.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.http.HttpResponse;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class StorageResourcePerformanceRestV1Test {
    private static final String PERF = "/rest/index/resource/performanceview";
    private static final String WWN = "1000000000000001";

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    @Test
    public void performanceOfASystemAndOfOneVolume() throws Exception {
        String token = TestHost.login("storageadmin", "storage-pw");
        // Without category or systemWWN the endpoint answers 204 with no content.
        assertEquals(204, TestHost.get(PERF, token).statusCode());

        // Repeated fields parameters are sent as separate pairs; perfViewURI echoes the request
        // path and query in order, and the samples hold only the requested fields, so
        // throughputKiBs is absent.
        HttpResponse<String> system = TestHost.get(PERF, token, "category", "systems", "systemWWN", WWN,
                "fields", "iops", "fields", "latencyMs");
        assertEquals(200, system.statusCode());
        JSONObject body = new JSONObject(system.body());
        assertEquals(PERF + "?category=systems&systemWWN=" + WWN + "&fields=iops&fields=latencyMs", body.getString("perfViewURI"));
        JSONObject sample = body.getJSONArray("samples").getJSONObject(0);
        assertEquals(4200, sample.getInt("iops"));
        assertFalse(sample.has("throughputKiBs"));

        // The volume is picked by its resourceURI under the same system, and its samples carry
        // their own values rather than the system's.
        JSONArray volume = new JSONObject(TestHost.get(PERF, token, "category", "virtual-volumes", "systemWWN", WWN,
                "resourceURI", "/provisioning/REST/volumeviewservice/systems/" + WWN + "/volumes/vv-array1-vol-db01")
                .body()).getJSONArray("samples");
        assertEquals(1500, volume.getJSONObject(0).getInt("iops"));

        // For hosts only the message is checked, because no samples exist for that category.
        JSONObject missing = new JSONObject(TestHost.get(PERF, token, "category", "hosts", "systemWWN", WWN).body());
        assertTrue(missing.getString("message").startsWith("No performance samples"));
    }

    @Test
    public void forwardedParametersAreEncodedAndRepeatedValuesJoined() throws Exception {
        // category and resourceURI do not appear in the result, so only fields is forwarded. Its
        // two values are joined by a raw comma, while the comma and space inside "a,b c" are
        // form-encoded as %2C and +. The result keeps a trailing &, and a null base URL gives an
        // empty string.
        MultivaluedMap<String, String> query = new MultivaluedHashMap<>();
        query.add("category", "systems");
        query.add("resourceURI", "/x");
        query.add("fields", "iops");
        query.add("fields", "a,b c");
        Method build = StorageResourcePerformanceRestV1.class.getDeclaredMethod("buildQueryParams", MultivaluedMap.class, String.class);
        build.setAccessible(true);
        assertEquals("http://p/perf?fields=iops,a%2Cb+c&",
                build.invoke(new StorageResourcePerformanceRestV1(), query, "http://p/perf"));
        assertEquals("", build.invoke(new StorageResourcePerformanceRestV1(), query, null));
    }
}
