/*
 * Exercises the resources listing end to end through the test host, mostly as the storage admin,
 * whose token is taken once for the class. The tests cover paging with next and previous links and
 * modified hashes, _uri totals and filters, paging around a reference or past the end of the
 * matches, per-user hiding of tasks and alerts, and error codes. They also check that a change
 * shows in the next listing and that notifications drop cache entries by category. The last test
 * reaches the private query-building method through reflection. Tests that change server state put
 * it back in a finally block.
 */
package com.hp.tpd.resources.index.web.v1.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.web.cache.JSONWithString;
import com.hp.tpd.share.web.cache.RequestCache;
import com.tpd.inform.api.internal.tracker.TPDNotificationTracker;
import com.tpd.inform.data.notification.TPDNotificationType;
import com.tpd.inform.data.notification.TPDUpdateNotification;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesRestV1Test {
    private static final String RESOURCES = "/rest/index/resources";
    private static final String VOLUMES = "/provisioning/REST/volumeviewservice/systems/1000000000000001/volumes/";
    /**
     * Set once in startHost and reused by every test that lists as the storage admin.
     */
    private static String token;

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
        token = TestHost.login("storageadmin", "storage-pw");
    }

    /**
     * A status other than 200 fails with the body as the message, so a failing request shows its
     * error.
     */
    private static JSONObject list(String user, String... query) throws Exception {
        HttpResponse<String> response = TestHost.get(RESOURCES, user, query);
        assertEquals(response.body(), 200, response.statusCode());
        return new JSONObject(response.body());
    }

    private static List<String> names(JSONObject collection) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray members = collection.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            // Reads the name at the top level of each member; these members have no childResource
            // wrapper.
            names.add(members.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    public void listsACategoryPageByPageWithModifiedHashes() throws Exception {
        // name:~'WEB' matches regardless of case, so both web volumes count toward the total of 2.
        // Sorting descending with count 1 puts vol-web02 alone on the first page.
        JSONObject first = list(token, "category", "virtual-volumes", "query", "\"systemWWN:'1000000000000001' AND name:~'WEB'\"",
                "sort", "name:desc", "start", "0", "count", "1");
        assertEquals(2, first.getInt("total"));
        assertEquals(Arrays.asList("vol-web02"), names(first));
        // The first page has no previous link.
        assertFalse(first.has("prevPageUri"));
        String memberHash = first.getJSONArray("members").getJSONObject(0).getString("modified");
        // Hashes are 32 characters long, and a member's hash differs from the collection's own.
        assertEquals(32, memberHash.length());
        assertEquals(32, first.getJSONObject("columnSummary").getString("modified").length());
        assertEquals(32, first.getJSONObject("metadata").getString("columnHeadersModified").length());
        assertFalse(memberHash.equals(first.getString("modified")));

        // The next-page URI comes back absolute and unencoded. The base is cut off, and spaces and
        // double quotes are percent-encoded before the URI is sent back.
        String next = first.getString("nextPageUri").substring(TestHost.base().length())
                .replace(" ", "%20").replace("\"", "%22");
        JSONObject second = new JSONObject(TestHost.send("GET", next, token, null).body());
        assertEquals(Arrays.asList("vol-web01"), names(second));
        assertTrue(second.has("prevPageUri"));
        assertFalse(second.has("nextPageUri"));
    }

    @Test
    public void totalsOfUriGroupsCountTheResourcesFound() throws Exception {
        // Two existing volumes and one URI that matches nothing, joined with OR.
        String uris = "_uri:'" + VOLUMES + "vv-array1-vol-db01' OR _uri:'" + VOLUMES + "vv-array1-vol-web01' OR _uri:'/nowhere'";
        JSONObject totals = list(token, "category", "virtual-volumes", "query", "\"" + uris + "\"");
        // A query made only of _uri terms returns no members but counts the ones found: 2 of the
        // 3, as /nowhere matches nothing.
        assertEquals(0, totals.getJSONArray("members").length());
        assertEquals(2, totals.getInt("total"));
        assertEquals(2, totals.getInt("unfilteredTotal"));
        // Adding status:'ok' narrows the count to one of the two volumes.
        assertEquals(1, list(token, "category", "virtual-volumes", "query", "\"status:'ok' AND " + uris + "\"").getInt("total"));
        String outsideAlicesDomain = "\"_uri:'" + VOLUMES + "vv-array1-vol-db02'\"";
        // The same volume counts zero for the second user and one for the storage admin, so totals
        // follow what each user may see.
        assertEquals(0, list(TestHost.login("alice", "alice-pw"), "category", "virtual-volumes", "query", outsideAlicesDomain)
                .getInt("total"));
        assertEquals(1, list(token, "category", "virtual-volumes", "query", outsideAlicesDomain).getInt("total"));

        // A filter of _uri: lists that one resource. A URI on another host gives 400, and a
        // request with no parameters at all gets an empty body.
        JSONObject one = list(token, "filter", "_uri:" + VOLUMES + "vv-array1-vol-db01");
        assertEquals(Arrays.asList("vol-db01"), names(one));
        assertEquals(400, TestHost.get(RESOURCES, token, "filter", "_uri:http://elsewhere" + VOLUMES).statusCode());
        assertEquals("", TestHost.get(RESOURCES, token).body());
    }

    @Test
    public void pagingAroundAReferenceOrPastTheNameMatches() throws Exception {
        // With padding 2 and count 3, the referenced volume comes third, after its two padding
        // names. It sits at index 47 + 2 = 49, so start is 47.
        JSONObject around = list(token, "category", "virtual-volumes", "query", "\"systemWWN:'1000000000000002'\"", "sort", "name:asc",
                "referenceUri", VOLUMES.replace("0001", "0002") + "vv-array2-bulk-vol-050", "padding", "2", "count", "3");
        assertEquals(47, around.getInt("start"));
        assertEquals(Arrays.asList("bulk-vol-048", "bulk-vol-049", "bulk-vol-050"), names(around));

        // A userQuery may be quoted and matches regardless of case; four volumes match db01.
        JSONObject matches = list(token, "category", "virtual-volumes", "userQuery", "\"DB01\"");
        assertEquals(4, matches.getInt("total"));
        // A start of 50 lies past the four matches. The answer is expected to come back with start
        // 1 and the two names found there.
        JSONObject restarted = list(token, "category", "virtual-volumes", "userQuery", "db01", "sort", "name:asc",
                "start", "50", "count", "2");
        assertEquals(1, restarted.getInt("start"));
        assertEquals(Arrays.asList("vol-db01.r", "vol-db01.snap1"), names(restarted));

        // noMembers with an empty value answers the total alone, with no members key.
        JSONObject counted = list(token, "category", "hosts", "noMembers", "");
        assertEquals(4, counted.getInt("total"));
        assertFalse(counted.has("members"));
    }

    @Test
    public void tasksAndAlertsHiddenByTheCallersPreference() throws Exception {
        String alice = TestHost.login("alice", "alice-pw");
        String admin = TestHost.login("admin", "admin-pw");
        // The second user sees fewer tasks and alerts than the admin. The admin's alerts, sorted
        // by created descending, must come in exactly the order listed.
        assertEquals(2, list(alice, "category", "tasks").getInt("total"));
        assertEquals(3, list(alice, "category", "alerts").getInt("total"));
        assertEquals(4, list(admin, "category", "tasks").getInt("total"));
        assertEquals(Arrays.asList("Volume vol-log01 failed", "Disk disk2 degraded", "Service processor heartbeat",
                "Cage cage0 firmware updated"), names(list(admin, "category", "alerts", "sort", "created:desc")));

        // Turning off the admin's activity-show-system-tasks preference lowers the task count from
        // 4 to 2. The finally block restores it, so other tests see the same data.
        setShowSystemTasks(admin, "false");
        try {
            assertEquals(2, list(admin, "category", "tasks").getInt("total"));
        } finally {
            setShowSystemTasks(admin, "true");
        }
    }

    private static void setShowSystemTasks(String user, String value) throws Exception {
        TestHost.send("PUT", "/foundation/REST/preferenceservice/preferences", user,
                new JSONObject().put("name", "activity-show-system-tasks").put("value", value).toString());
    }

    @Test
    public void badRequestsAndBackendErrors() throws Exception {
        // An empty token is refused with 401.
        assertEquals(401, TestHost.get(RESOURCES, "", "category", "hosts").statusCode());
        // Through the REST path, a sort with no direction answers 200 with a total of zero, while
        // appendSsmcQueryParams itself refuses it with 400 below.
        JSONObject unsorted = list(token, "category", "hosts", "sort", "name");
        assertEquals(0, unsorted.getInt("total"));
        // An unclosed quote in the query gives 400, with the parser's message in the body.
        HttpResponse<String> badQuery = TestHost.get(RESOURCES, token, "category", "hosts", "query", "\"name:'unclosed AND\"");
        assertEquals(400, badQuery.statusCode());
        assertTrue(badQuery.body().contains("Unterminated quote"));
    }

    @Test
    public void aChangedResourceShowsInTheNextListing() throws Exception {
        // The host's os field is changed through its own URI, and the very next listing must show
        // the new value. The finally block puts the old value back.
        String host = "/provisioning/REST/hostviewservice/systems/1000000000000001/hosts/host-array1-h-idle";
        String[] query = {"category", "hosts", "query", "\"name:'h-idle'\""};
        assertEquals("VMware", list(token, query).getJSONArray("members").getJSONObject(0).getString("os"));
        TestHost.send("PUT", host, token, "{\"os\":\"Solaris\"}");
        try {
            assertEquals("Solaris", list(token, query).getJSONArray("members").getJSONObject(0).getString("os"));
        } finally {
            TestHost.send("PUT", host, token, "{\"os\":\"VMware\"}");
        }
    }

    @Test
    public void notificationsDropTheCategoriesTheyChange() throws Exception {
        // The instance is discarded; only constructing it matters before the cache is used.
        new ResourcesRestV1();
        AtomicInteger loads = new AtomicInteger();
        List<RequestCache.RequestKey> keys = new ArrayList<>();
        for (String category : Arrays.asList("hosts", "vv-sets", "cpgs", "virtual-volumes")) {
            // Each key names one category, with the fixed token "t" and no further parameters, so
            // a notification can drop keys by category.
            keys.add(RequestCache.INSTANCE.makeKey("/" + category, "t", null, null, Arrays.asList(category)));
        }
        Runnable loadAll = () -> keys.forEach(key -> {
            try {
                // The loader runs only when the key is not cached, so loads counts cache misses.
                RequestCache.INSTANCE.get(key, () -> {
                    loads.incrementAndGet();
                    return new JSONWithString(new JSONObject());
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        loadAll.run();
        loadAll.run();
        // The second pass is answered from the cache: 4 loads for 4 keys.
        assertEquals(4, loads.get());

        TPDNotificationTracker.getInstance().fire(new TPDUpdateNotification(TPDNotificationType.VLUN));
        loadAll.run();
        // A VLUN notification drops three of the four categories (7 = 4 + 3), and an AO
        // notification below drops one (8 = 7 + 1).
        assertEquals(7, loads.get());
        TPDNotificationTracker.getInstance().fire(new TPDUpdateNotification(TPDNotificationType.AO));
        loadAll.run();
        assertEquals(8, loads.get());
    }

    @Test
    public void sortDirectionsAreRewrittenAndTheUserQueryJoined() throws Exception {
        // The private method is found by its exact parameter list, so changing its signature
        // breaks this test.
        Method append = ResourcesRestV1.class.getDeclaredMethod("appendSsmcQueryParams", String.class, List.class, String.class,
                String.class, Integer.class, String.class, String.class, Integer.class, String.class, String.class, String.class,
                String.class);
        append.setAccessible(true);
        // Worked: name:asc,id:desc becomes name:ascending,id:descending, and the user text db is
        // joined to the query as a URL-encoded CONTAINSIGNORECASE clause. Start, count,
        // referenceUid and padding then follow in that order.
        assertEquals("/c?category=hosts&fields=uid&query=status EQ 'ok' AND name+CONTAINSIGNORECASE+%27db%27"
                + "&sort=name:ascending,id:descending&start=5&count=10&referenceUid=u1&padding=2",
                append.invoke(null, "/c", Arrays.asList("hosts"), "uid", "name:asc,id:desc", 5, "10", "u1", 2,
                        "status EQ 'ok'", "db", null, null));
        // With only a listUID and a sort already written in full, just those two parameters
        // appear, and the sort is kept as it is.
        assertEquals("/c?listUID=l1&sort=name:ascending", append.invoke(null, "/c", null, null, "name:ascending", null, null,
                null, null, null, null, null, "l1"));
        try {
            append.invoke(null, "/c", null, null, "name", null, null, null, null, null, null, null, null);
            fail("a sort without direction is refused");
        } catch (InvocationTargetException e) {
            // Reflection wraps the thrown BaseException, so its status is read from the cause.
            assertEquals(400, ((BaseException) e.getCause()).getHttpStatusCode());
        }
    }
}
