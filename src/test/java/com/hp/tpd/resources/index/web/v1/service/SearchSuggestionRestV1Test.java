/*
 * Tests the search suggestion and everything-search endpoints of the running host, and reaches
 * private methods of SearchSuggestionRestV1 by reflection to check the filter query it builds and
 * how it compares member lists. The class setup logs in once, asks the service to index, and waits
 * for volumes to appear. The HTTP tests then share that token and that index. Tests run in name
 * order because the last one deletes and rebuilds the index, which would change the others' hits
 * if it ran earlier.
 */
package com.hp.tpd.resources.index.web.v1.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.google.common.collect.ListMultimap;
import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;

/**
 * By name, so that the test that deletes the index runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchSuggestionRestV1Test {
    private static final String SEARCH = "/rest/index/search-suggestions";
    /**
     * Single quotes are allowed so the expected filters below can be written in Java strings
     * without escaped double quotes; json() and query() both parse through this mapper, and
     * JsonNode equality then compares trees rather than text, with array order significant.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
    /**
     * Authorization value from the class setup's login, shared by every HTTP test in the class.
     */
    private static String storageAdmin;

    /**
     * Indexes once; the volumes poller runs first, so a volume found means volumes are searchable.
     */
    @BeforeClass
    public static void startHostAndIndex() throws Exception {
        TestHost.start();
        storageAdmin = TestHost.login("storageadmin", "storage-pw");
        // Indexing needs a token: without one the PUT is refused before anything is indexed.
        assertEquals(401, TestHost.send("PUT", SEARCH, null, null).statusCode());
        assertEquals(200, TestHost.send("PUT", SEARCH, storageAdmin, null).statusCode());
        // Polls at most 80 times, 500 ms apart, so for about 40 seconds, and stops as soon as
        // vol-web01 is found; a timeout does not fail the setup itself, only the later assertions.
        for (int i = 0; i < 80 && hits(storageAdmin, "vol-web01").length() == 0; i++) {
            Thread.sleep(500);
        }
    }

    /**
     * The body serves as the assertion message so that a non-200 answer shows the server's reason;
     * the matched documents sit in a "hits" array inside a top-level "hits" object.
     */
    private static JSONArray hits(String token, String userQuery) throws Exception {
        HttpResponse<String> response = TestHost.get(SEARCH, token, "userQuery", userQuery);
        assertEquals(response.body(), 200, response.statusCode());
        return new JSONObject(response.body()).getJSONObject("hits").getJSONArray("hits");
    }

    /**
     * Keeps only hits whose _source type is "Object" and collects their names in a sorted set, so
     * repeated names count once and hits of other types, such as Action or Filter, don't disturb
     * the comparison with an expected set.
     */
    private static Set<String> objectNames(JSONArray hits) throws Exception {
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < hits.length(); i++) {
            JSONObject source = hits.getJSONObject(i).getJSONObject("_source");
            if (source.getString("type").equals("Object")) {
                names.add(source.getString("name"));
            }
        }
        return names;
    }

    @Test
    public void searchFindsIndexedObjectsWithMatchedFieldsWithinTheUsersDomains() throws Exception {
        // The single hit must carry matchedFields naming the field that matched, here name, and
        // must not include an _explanation entry.
        JSONArray found = hits(storageAdmin, "db02");
        assertEquals(found.toString(), 1, found.length());
        JSONObject hit = found.getJSONObject(0);
        assertEquals("Virtual Volumes: vol-db02", hit.getJSONObject("_source").getString("displayName"));
        assertTrue(hit.toString(), hit.getJSONArray("matchedFields").toString().contains("\"name\""));
        assertFalse(hit.has("_explanation"));

        // alice's results are narrowed to her domains: of the Object hits for "vol" only the two
        // web volumes remain, and "help" gives exactly seven hits, the same count the last test
        // expects after rebuilding.
        String alice = TestHost.login("alice", "alice-pw");
        assertEquals(Set.of("vol-web01", "vol-web02"), objectNames(hits(alice, "vol")));
        assertEquals(7, hits(alice, "help").length());

        // A missing userQuery and a non-numeric start are both answered 400 for a valid token,
        // while a missing token gets 401 even when the query is valid.
        assertEquals(400, TestHost.get(SEARCH, alice).statusCode());
        assertEquals(400, TestHost.get(SEARCH, alice, "userQuery", "vol", "start", "x").statusCode());
        assertEquals(401, TestHost.get(SEARCH, null, "userQuery", "vol").statusCode());
    }

    @Test
    public void everythingSearchAnswersACollectionOfMatchedDocuments() throws Exception {
        // Asks for 3 members from offset 0 of a query that matches more than 3 documents, so total
        // exceeds the page while start and count echo the request; for this user total equals
        // unfilteredTotal, and every member carries displayName and at least one matched field.
        HttpResponse<String> response = TestHost.get("/rest/index/resources", storageAdmin,
                "userQuery", "vol-db", "start", "0", "count", "3");
        assertEquals(response.body(), 200, response.statusCode());
        JSONObject page = new JSONObject(response.body());
        assertEquals(0, page.getInt("start"));
        assertEquals(3, page.getInt("count"));
        assertEquals(3, page.getJSONArray("members").length());
        assertTrue(page.toString(), page.getInt("total") > 3);
        assertEquals(page.getInt("total"), page.getInt("unfilteredTotal"));
        for (int i = 0; i < 3; i++) {
            JSONObject member = page.getJSONArray("members").getJSONObject(i);
            assertTrue(member.toString(), member.has("displayName") && member.getJSONArray("matchedFields").length() > 0);
        }

        // Unlike search-suggestions, which answers 400 without userQuery, this endpoint answers
        // 200 with an empty body.
        HttpResponse<String> nothing = TestHost.get("/rest/index/resources", storageAdmin);
        assertEquals(200, nothing.statusCode());
        assertEquals("", nothing.body());
    }

    /**
     * Uses the first declared method, private ones included, whose name and argument count match;
     * inherited methods are not searched, and among overloads with the same count whichever
     * getDeclaredMethods lists first is used. Exceptions thrown inside arrive wrapped in
     * InvocationTargetException.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Calls setupFilterQuery with the fixed text "vol-db" and with 20 and 10 as its last two
     * arguments, which the domain test finds again as from and size, then parses the returned
     * string as JSON.
     */
    private static JsonNode query(List<String> categories, Map<String, Set<String>> domains, SessionContextV1 session)
            throws Exception {
        return mapper.readTree((String) call(new SearchSuggestionRestV1(), "setupFilterQuery", "vol-db", categories,
                domains, session, 20, 10));
    }

    private static JsonNode filter(List<String> categories, Map<String, Set<String>> domains, SessionContextV1 session)
            throws Exception {
        // Descends to query.filtered.filter.and; path() yields a missing node instead of null for
        // an absent key, so a changed structure fails the equality assertion rather than throwing.
        return query(categories, domains, session).path("query").path("filtered").path("filter").path("and");
    }

    private static JsonNode json(String text) throws Exception {
        return mapper.readTree(text);
    }

    @Test
    public void domainUserFilterAllowsEntriesWithoutSystemTheirDomainsActionsAndFilters() throws Exception {
        // The expected or-list follows the order in which keys and domains are inserted, which
        // LinkedHashMap and LinkedHashSet keep; with a plain HashMap the array comparison could
        // fail on order alone.
        Map<String, Set<String>> domains = new LinkedHashMap<>();
        domains.put("1000000000000001", new LinkedHashSet<>(List.of("dom1", "dom2")));
        domains.put("1000000000000002", Set.of("DOMAIN_###_NONE"));
        SessionContextV1 user = new SessionContextV1(false, domains.keySet());
        // One or-clause is expected: entries without systemName, one and-pair per domain for the
        // system expected as array1, a clause with only systemName for the system whose set holds
        // DOMAIN_###_NONE, and then every Action and every Filter document.
        JsonNode expected = json("[{'or': ["
                + "{'and': [{'missing': {'field': 'systemName'}}]},"
                + "{'and': [{'term': {'systemName': 'array1'}}, {'term': {'domain': 'dom1'}}]},"
                + "{'and': [{'term': {'systemName': 'array1'}}, {'term': {'domain': 'dom2'}}]},"
                + "{'and': [{'term': {'systemName': 'array2'}}]},"
                + "{'and': [{'term': {'type': 'Action'}}]},"
                + "{'and': [{'term': {'type': 'Filter'}}]}]}]");
        assertEquals(expected, filter(null, domains, user));
        // With the session's first flag set to true and the same domains, the filter is identical,
        // so that flag does not change the rules while the session has domains.
        assertEquals(expected, filter(null, domains, new SessionContextV1(true, domains.keySet())));

        // The same call puts the text into a multi_match query and its last two numeric arguments
        // into from and size.
        JsonNode body = query(null, domains, user);
        assertEquals(20, body.get("from").getIntValue());
        assertEquals(10, body.get("size").getIntValue());
        assertEquals("vol-db", body.path("query").path("filtered").path("query").path("multi_match").path("query").getTextValue());
    }

    @Test
    public void localAdminWithoutDomainsSeesOnlyCredentials() throws Exception {
        // With the flag true and no domains at all, the filter holds only a term that admits
        // Credential documents.
        assertEquals(json("[{'term': {'type': 'Credential'}}]"),
                filter(null, Map.of(), new SessionContextV1(true, Set.of())));
    }

    @Test
    public void categoriesNarrowTheFilterBeforeTheAccessRules() throws Exception {
        // Requested categories become their own or-clause of category terms, placed ahead of the
        // access rule in the and-list, so a document must match one category as well as the access
        // rule.
        assertEquals(json("[{'or': [{'and': [{'term': {'category': 'hosts'}}]}, {'and': [{'term': {'category': 'cpgs'}}]}]},"
                + "{'term': {'type': 'Credential'}}]"),
                filter(List.of("hosts", "cpgs"), Map.of(), new SessionContextV1(true, Set.of())));
    }

    @Test
    public void theIndexDeletedAndSetUpAgainOffersItsActionsAndFiltersAgain() throws Exception {
        // After the DELETE "help" finds nothing, and a PUT alone brings back all seven hits at
        // once, without the polling the class setup needs for volumes.
        assertEquals(200, TestHost.send("DELETE", SEARCH, storageAdmin, null).statusCode());
        assertEquals(0, hits(storageAdmin, "help").length());
        assertEquals(200, TestHost.send("PUT", SEARCH, storageAdmin, null).statusCode());
        assertEquals(7, hits(storageAdmin, "help").length());
    }

    /**
     * Builds a cached or polled member: it always has modified, and has _id only when one is
     * given, because polled members are built without one.
     */
    private static JSONObject member(String modified, String id) throws Exception {
        JSONObject member = new JSONObject().put("modified", modified);
        return (id == null) ? member : member.put("_id", id);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void memberDeltasCreateUpdateAndDeleteByUriAndModified() throws Exception {
        // /a is unchanged, /b has a different modified value, /c exists only in the cache and /d
        // only in the poll.
        Map<String, JSONObject> cached = Map.of("/a", member("1", "11"), "/b", member("1", "12"), "/c", member("1", "13"));
        Map<String, JSONObject> polled = Map.of("/a", member("1", null), "/b", member("2", null), "/d", member("1", null));
        ListMultimap<Object, JSONObject> deltas = (ListMultimap<Object, JSONObject>) call(new SearchSuggestionRestV1(),
                "getMemberListDeltas", cached, polled);

        // Groups the multimap entries by the string form of their key into a sorted map, so the
        // result compares with a plain map whatever the key type or entry order.
        Map<String, List<JSONObject>> byAction = new TreeMap<>();
        deltas.entries().forEach(e -> byAction.computeIfAbsent(e.getKey().toString(), k -> new ArrayList<>()).add(e.getValue()));
        // /d is created, /b updated and /c deleted, while /a is in no list because its modified
        // value matched.
        assertEquals(Map.of("CREATE", List.of(polled.get("/d")), "UPDATE", List.of(polled.get("/b")),
                "DELETE", List.of(cached.get("/c"))), byAction);
        // The method writes the cached _id into the polled members, for the updated /b and for the
        // unchanged /a alike.
        assertEquals("12", polled.get("/b").get("_id"));
        assertEquals("11", polled.get("/a").get("_id"));
    }
}
