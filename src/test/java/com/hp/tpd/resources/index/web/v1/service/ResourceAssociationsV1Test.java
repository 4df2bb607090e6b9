/*
 * Tests the associations resource end to end against the test host, and separately checks the
 * query each association handler builds for the index. The HTTP tests log in as test users and
 * check member order, totals, direct calls, per-user visibility and error codes. The handler tests
 * subclass each handler kind and override grabResults to record the parameters it would send
 * instead of querying; process then reads back the last recorded call. A further test covers the
 * query-string helpers that ResourceAssociationsV1 exposes.
 */
package com.hp.tpd.resources.index.web.v1.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.tpd.share.BaseException;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceAssociationsV1Test {
    private static final String ASSOCIATIONS = "/rest/index/associations/resources";
    private static final String SYSTEM1 = "/system/REST/systemviewservice/systems/1000000000000001";
    /**
     * The base parameters of every handler test; handlers append their query to these, and
     * EasyMatcherAndOr is expected to drop parentUri.
     */
    private static final String PARAMS = "?name=X&parentUri=/p&category=virtual-volumes";

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    @Test
    public void membersOfAnAssociationAsIndexResources() throws Exception {
        String token = TestHost.login("storageadmin", "storage-pw");
        // Sorting by name makes the member order fixed for the comparison below.
        HttpResponse<String> response = TestHost.get(ASSOCIATIONS, token, "name", "CPG_TO_VVOL", "parentUri",
                "/provisioning/REST/cpgviewservice/systems/1000000000000001/cpgs/cpg-array1-2", "category", "virtual-volumes",
                "sort", "name:asc");
        assertEquals(200, response.statusCode());
        // The answer must not contain the test host's base address anywhere.
        assertFalse(response.body().contains(TestHost.base()));
        JSONObject body = new JSONObject(response.body());
        // Three members are expected in all, each with its child resource under childResource.
        assertEquals(3, body.getInt("unfilteredTotal"));
        List<String> names = new ArrayList<>();
        JSONArray members = body.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            names.add(members.getJSONObject(i).getJSONObject("childResource").getString("name"));
        }
        assertEquals(List.of("vol-db01", "vol-db02", "vol-log01"), names);

        // With directCall=true the members are expected bare: three of them, with neither a
        // modified hash nor a childResource wrapper.
        JSONObject direct = new JSONObject(TestHost.get(ASSOCIATIONS, token, "name", "DRIVECAGE_TO_DISK", "parentUri",
                "/system/REST/cageviewservice/systems/1000000000000001/cages/cage-array1-0", "category", "hw-disks",
                "directCall", "true").body());
        assertEquals(3, direct.getJSONArray("members").length());
        assertFalse(direct.getJSONArray("members").getJSONObject(0).has("modified"));
        assertFalse(direct.getJSONArray("members").getJSONObject(0).has("childResource"));

        // Another user reading the same association gets a total of zero rather than an error.
        JSONObject forbidden = new JSONObject(TestHost.get(ASSOCIATIONS, TestHost.login("alice", "alice-pw"),
                "name", "SYSTEM_TO_VVOL", "parentUri", SYSTEM1, "category", "virtual-volumes").body());
        assertEquals(0, forbidden.getInt("total"));
        // An unknown parent URI gives 404. A parent URI with text before its first slash, or an
        // unknown association name, gives 500.
        assertEquals(404, TestHost.get(ASSOCIATIONS, token, "name", "SYSTEM_TO_VVOL", "parentUri", "/nowhere").statusCode());
        assertEquals(500, TestHost.get(ASSOCIATIONS, token, "name", "SYSTEM_TO_VVOL", "parentUri", "x" + SYSTEM1).statusCode());
        assertEquals(500, TestHost.get(ASSOCIATIONS, token, "name", "NO_SUCH", "parentUri", SYSTEM1).statusCode());
    }

    @Test
    public void membersOfADomainsHosts() throws Exception {
        // Exactly one host is expected for this domain, read by the second user.
        JSONObject body = new JSONObject(TestHost.get(ASSOCIATIONS, TestHost.login("alice", "alice-pw"), "name", "DOMAIN_TO_HOST",
                "parentUri", "/security/REST/domainviewservice/systems/1000000000000001/domains/dom1", "category", "hosts").body());
        assertEquals(1, body.getInt("unfilteredTotal"));
        assertEquals("h-web01", body.getJSONArray("members").getJSONObject(0).getJSONObject("childResource").getString("name"));
    }

    @Test
    public void queryParametersAreReplacedRemovedAndReadByNamePrefix() {
        // replace changes a value where it stands. remove matches the name regardless of case and
        // leaves a bare ? when nothing else is left.
        assertEquals("?start=0&count=5", ResourceAssociationsV1.replace("?start=0&count=10", "count", "5"));
        assertEquals("?count=10", ResourceAssociationsV1.remove("?start=0&count=10", "START"));
        assertEquals("?", ResourceAssociationsV1.remove("?start=0", "start"));
        // getParameter answers null for a missing name, and joining an empty array gives an empty
        // string.
        assertEquals("10", ResourceAssociationsV1.getParameter("?start=0&count=10", "count"));
        assertNull(ResourceAssociationsV1.getParameter("?start=0", "query"));
        assertEquals("a&b", ResourceAssociationsV1.join(new String[] {"a", "b"}, '&'));
        assertEquals("", ResourceAssociationsV1.join(new String[0], '&'));
    }

    /** What a handler asks the index for, and the list it registers. */
    private static final List<String> asked = new ArrayList<>();

    /**
     * Records the parameters a handler would send and answers an empty object, so no index is
     * reached.
     */
    private static JSONObject record(String applyParams) {
        asked.add(applyParams);
        return new JSONObject();
    }

    /**
     * Clears the record, then returns the last parameters recorded during this run; if the handler
     * recorded none, get(-1) throws. Because the list is shared and static, these tests must not
     * run concurrently.
     */
    private static String process(Handler handler, JSONObject parent, String params) throws Exception {
        asked.clear();
        // The name is "X", the token "t" and the language null; the handler's answer is not used.
        handler.process("X", parent, params, "t", null);
        return asked.get(asked.size() - 1);
    }

    @Test
    public void eachHandlerKindBuildsItsQuery() throws Exception {
        // The #, the quote and the & in these values show in the expected queries how each is
        // escaped.
        JSONObject cpg = new JSONObject("{\"id\":2,\"systemWWN\":\"W#1\",\"name\":\"O'Neil & Co\"}");
        // EasyMatcher reads its array as pairs of parent field and query field. The parent's
        // systemWWN becomes systemWWN:'W%231', with # URL-encoded.
        assertEquals("?name=X&category=virtual-volumes&query=\"systemWWN:'W%231'\"", process(new EasyMatcher(
                new String[] {"systemWWN", "systemWWN"}) {
            @Override
            public JSONObject grabResults(String applyParams, String token, String language) {
                return record(applyParams);
            }
        }, cpg, PARAMS));
        // The caller's own status:'ok' comes first, and the matcher's terms are ANDed after it.
        // name maps to domain, with the quote doubled and the rest encoded as O%27%27Neil+%26+Co.
        assertEquals("?name=X&category=virtual-volumes&query=\"status:'ok' AND domain:'O%27%27Neil+%26+Co' AND systemWWN:'W%231'\"",
                process(new EasyMatcher(new String[] {"name", "domain", "systemWWN", "systemWWN"}) {
                    @Override
                    public JSONObject grabResults(String applyParams, String token, String language) {
                        return record(applyParams);
                    }
                }, cpg, PARAMS + "&query=%22status:'ok'%22"));
        // EasyMatcherAndOr reads a parent field, a query field and then the joiner before the next
        // term, and it appends the fixed virtualCopy:'false' term. The id 2 stays unquoted, and
        // parentUri is expected to be gone from the parameters.
        assertEquals(PARAMS.replace("&parentUri=/p", "")
                + "&query=\"userCpgID:2 OR copyCpgID:2 AND systemWWN:'W%231' AND virtualCopy:'false'\"",
                process(new EasyMatcherAndOr(new String[] {"id", "userCpgID", " OR ", "id", "copyCpgID", " AND ",
                    "systemWWN", "systemWWN"}, new String[] {"virtualCopy", "false"}) {
                    @Override
                    public JSONObject grabResults(String applyParams, String token, String language) {
                        return record(applyParams);
                    }
                }, cpg, PARAMS));
        // PathMatcher reads pairs of JSON path and query field; a path that matches two values
        // gives two cageUID terms joined with OR.
        JSONObject port = new JSONObject("{\"object\":{\"systemWWN\":\"W1\",\"connectedDevices\":[{\"uid\":\"c0\"},{\"uid\":\"c1\"}]}}");
        assertTrue(process(new PathMatcher(new String[] {"$.object.systemWWN", "systemWWN", "$.object.connectedDevices[*].uid",
            "cageUID"}) {
            @Override
            public JSONObject grabResults(String applyParams, String token, String language) {
                return record(applyParams);
            }
        }, port, PARAMS).endsWith("&query=\"systemWWN:'W1' AND cageUID:'c0' OR cageUID:'c1'\""));
    }

    @Test
    public void uidListsBecomeAnOrQueryOrARegisteredList() throws Exception {
        List<String> registered = new ArrayList<>();
        // grabListUid is overridden as well, so registering a list records its body and answers
        // list-1.
        Handler matcher = new ListResourceUidMatcher("$.memberUIDs[*]") {
            @Override
            public JSONObject grabResults(String applyParams, String token, String language) {
                return record(applyParams);
            }

            @Override
            public String grabListUid(String body) throws BaseException {
                registered.add(body);
                return "list-1";
            }
        };
        // Two UIDs fit in the query as an OR of uid terms.
        assertTrue(process(matcher, new JSONObject("{\"memberUIDs\":[\"u1\",\"u2\"]}"), PARAMS)
                .endsWith("&query=\"uid:'u1' OR uid:'u2'\""));
        String none = process(matcher, new JSONObject("{\"memberUIDs\":[]}"), PARAMS);
        // An empty member list still yields one uid term of letters and digits rather than no
        // query.
        assertTrue(none.matches(".*&query=\"uid:'[A-Za-z0-9]{42}'\""));

        JSONArray many = new JSONArray();
        for (int i = 0; i < 96; i++) {
            many.put("u" + i);
        }
        // With 96 UIDs the handler registers the list and passes only listUID=list-1; the
        // registered body holds all 96 members.
        assertTrue(process(matcher, new JSONObject().put("memberUIDs", many), PARAMS).endsWith("&listUID=list-1"));
        assertEquals(96, new JSONObject(registered.get(0)).getJSONArray("members").length());
    }
}
