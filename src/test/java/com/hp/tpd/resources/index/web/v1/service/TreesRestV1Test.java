/*
 * Tests TreesRestV1: two tests fetch aggregated map trees over HTTP and check the chain of
 * categories, and the rest call its helpers directly or, for private ones, by reflection on a
 * small in-memory tree. tree() builds that tree fresh for each use, because
 * buildParentsWithChildrenOverLimit, aggregateChildren and fixAggregatedLinks change it in place.
 * aggregateChildren returns the parents whose links fixAggregatedLinks must then repoint, so the
 * two run in that order.
 */
package com.hp.tpd.resources.index.web.v1.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Table;
import com.hp.tpd.resources.index.uiview.v1.model.tree.TreeCategoryV1;
import com.hp.tpd.resources.index.uiview.v1.wrappers.tree.IndexTreeAggregatedWrapperV1;
import com.hp.tpd.resources.index.uiview.v1.wrappers.tree.TreeCategoryIndividualWrapperV1;
import com.hp.tpd.resources.index.uiview.v1.wrappers.tree.TreeCategoryTotalWrapperV1;
import com.hp.tpd.share.web.AssociationNames;

import java.lang.reflect.Method;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class TreesRestV1Test {
    private static final String TREES = "/rest/index/trees/aggregated";
    private static final String GROUP = "/remotecopy/REST/rcviewservice/systems/1000000000000001/groups/rcg-array1-rcg-db";
    private static final String TARGET_VOLUME =
            "/provisioning/REST/volumeviewservice/systems/1000000000000002/volumes/vv-array2-vol-db01.r";
    private static final String ARRAY2 = "/system/REST/systemviewservice/systems/1000000000000002";
    private static final String FIELDS =
            "fields=uid,mapname,category,status,uri,parents,mapNodeDescription,mapUri,mapParentDescriptionData";

    private static final String HOST = "/hosts/h-a";
    private static final String SET = "/vv-sets/s-b";
    private static final String COLL_A = "/volumes?host=h-a";
    private static final String COLL_B = "/volumes?set=s-b";
    /**
     * Statuses of the four test volumes; u4's "new" ends up in the unknown count of the totals
     * test.
     */
    private static final Map<String, String> STATUS = Map.of("u1", "ok", "u2", "warning", "u3", "critical", "u4", "new");

    /**
     * JUnit creates a new instance for each test method, so each test gets its own TreesRestV1.
     */
    private final TreesRestV1 rest = new TreesRestV1();

    @BeforeClass
    public static void startHost() throws Exception {
        TestHost.start();
    }

    @Test
    public void remoteCopyGroupMapFollowsItsVolumeToTheTargetSystem() throws Exception {
        String token = TestHost.login("storageadmin", "storage-pw");
        HttpResponse<String> response = TestHost.get(TREES + GROUP, token);
        assertEquals(200, response.statusCode());
        // The order of the fields in categories is asserted, so the tree must list the categories
        // from the system down to the group's volume and then across to the target side.
        JsonNode tree = new ObjectMapper().readTree(response.body());
        assertEquals(GROUP, tree.path("rootUri").asText());
        JsonNode categories = tree.path("categories");
        List<String> names = new ArrayList<>();
        categories.getFieldNames().forEachRemaining(names::add);
        assertEquals(List.of("systems", "rc-groups", "virtual-volumes", "Target Volumes", "Target Groups", "Target Systems"), names);

        // only() fails unless a category holds exactly one node. Each node's childURIs point to
        // the next node in the chain, and the target volume refers to its group by the name
        // rcg-array2-rcg-db.r rather than by a URI.
        assertEquals(GROUP, only(categories, "systems").path("childURIs").path("rc-groups").get(0).asText());
        JsonNode volume = only(categories, "virtual-volumes");
        assertEquals("vol-db01", volume.path("name").asText());
        assertEquals(TARGET_VOLUME, volume.path("childURIs").path("Target Volumes").get(0).asText());
        JsonNode targetVolume = only(categories, "Target Volumes");
        assertEquals(TARGET_VOLUME, targetVolume.path("uri").asText());
        assertEquals("rcg-array2-rcg-db.r", targetVolume.path("childURIs").path("Target Groups").get(0).asText());
        JsonNode targetGroup = only(categories, "Target Groups");
        assertEquals("ok", targetGroup.path("status").asText());
        assertEquals(ARRAY2, targetGroup.path("childURIs").path("Target Systems").get(0).asText());
        assertEquals("array2", only(categories, "Target Systems").path("name").asText());

        // An unknown group is answered 404, and the body contains the name that was asked for.
        HttpResponse<String> missing = TestHost.get(TREES + GROUP.replace("rcg-array1-rcg-db", "rcg-none"), token);
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("rcg-none"));
    }

    @Test
    public void theMapIndexBuilderTakesTheServicesIndexForListedPaths() throws Exception {
        String host = "/provisioning/REST/hostviewservice/systems/1000000000000001/hosts/host-array1-h-db01";
        // The property is cleared in finally, so the tests that follow, whatever their order, run
        // without it.
        System.setProperty("use.new.map.builder", "true");
        try {
            // The answer keeps the categories from the system down to the host's volume, and
            // parent2childrenURIs records the link from the system to the host.
            JsonNode tree = new ObjectMapper().readTree(TestHost.get(TREES + host, TestHost.login("storageadmin", "storage-pw"),
                    "childLimit", "1").body());
            assertEquals(host, tree.path("rootUri").asText());
            List<String> names = new ArrayList<>();
            tree.path("categories").getFieldNames().forEachRemaining(names::add);
            assertEquals(List.of("systems", "hosts", "virtual-volumes"), names);
            assertEquals("vol-db01", only(tree.path("categories"), "virtual-volumes").path("name").asText());
            assertEquals(host, tree.path("parent2childrenURIs").path("/system/REST/systemviewservice/systems/1000000000000001")
                    .get(0).asText());
        } finally {
            System.clearProperty("use.new.map.builder");
        }
    }

    @Test
    public void childrenOverTheLimitAcrossTheTreeAreGroupedAndOverlappingCollectionsSplit() throws Exception {
        // The first pass uses limit 6, which the six volume nodes do not exceed, so nothing is
        // grouped and fixParents stays empty; the same set is then reused.
        Set<String> fixParents = new HashSet<>();
        Table<String, List<String>, Set<String>> none = call("buildParentsWithChildrenOverLimit", tree(), 6, fixParents);
        assertTrue(none.isEmpty());
        assertTrue(fixParents.isEmpty());

        // Neither parent has more than 5 volumes, but the tree has 6.
        IndexTreeAggregatedWrapperV1 tree = tree();
        // Rows are the categories over the limit. Each column is the list of collection URIs of
        // the parents that reach a volume, and each value holds the volume URIs with that list: u2
        // and u3 are reached from both parents, u1 only from the host and u4 only from the set.
        // Both parents are recorded, and each parent's volume children shrink to its own
        // collection URI.
        Table<String, List<String>, Set<String>> groups = call("buildParentsWithChildrenOverLimit", tree, 5, fixParents);
        assertEquals(Set.of("virtual-volumes"), groups.rowKeySet());
        // Copied: the shared group's key list grows after the group is stored.
        assertEquals(Map.of(List.of(COLL_A, COLL_B), Set.of("u2", "u3"), List.of(COLL_B), Set.of("u4"), List.of(COLL_A), Set.of("u1")),
                new HashMap<>(groups.row("virtual-volumes")));
        assertEquals(Set.of(HOST, SET), fixParents);
        assertEquals(Set.of(COLL_A), volumesOf(tree, "hosts"));
        assertEquals(Set.of(COLL_B), volumesOf(tree, "vv-sets"));
    }

    @Test
    public void totalsTakeThePlaceOfTheirChildrenCountEachOnceAndParentsPointAtThem() throws Exception {
        IndexTreeAggregatedWrapperV1 tree = tree();
        // With limit 5 the six volume nodes become three total nodes. The shared node's URI is its
        // collection URIs joined with a comma, and the list comes in the order host-only, shared,
        // set-only.
        Set<String> fixParents = call("aggregateChildren", tree, 5);
        List<TreeCategoryV1> volumes = tree.getTreeCategories("virtual-volumes");
        assertEquals(List.of(COLL_A, COLL_A + "," + COLL_B, COLL_B),
                volumes.stream().map(TreeCategoryV1::getURI).collect(Collectors.toList()));

        // total, ok, warning, critical, unknown; u2 and u3 were reached from both parents.
        assertEquals(List.of(1, 1, 0, 0, 0), counts(volumes.get(0)));
        assertEquals(List.of(2, 0, 1, 1, 0), counts(volumes.get(1)));
        // u4's status "new" is counted as unknown.
        assertEquals(List.of(1, 0, 0, 0, 1), counts(volumes.get(2)));
        // The shared total keeps both parents and takes the host's association, while the set-only
        // total takes the set's association.
        TreeCategoryTotalWrapperV1 shared = (TreeCategoryTotalWrapperV1) volumes.get(1);
        assertEquals(Set.of(HOST, SET), shared.getParentURIs());
        assertEquals(AssociationNames.HOST_TO_VVOL, shared.getAssociation().getName());
        assertEquals(HOST, shared.getAssociation().getParentUri());
        assertEquals(SET, ((TreeCategoryTotalWrapperV1) volumes.get(2)).getAssociation().getParentUri());

        // fixAggregatedLinks replaces each recorded parent's single collection URI with every
        // total node it feeds: the host then points at its own total and the shared one, and the
        // set at the shared total and its own.
        call("fixAggregatedLinks", tree, fixParents);
        assertEquals(List.of(COLL_A, COLL_A + "," + COLL_B), new ArrayList<>(volumesOf(tree, "hosts")));
        assertEquals(List.of(COLL_A + "," + COLL_B, COLL_B), new ArrayList<>(volumesOf(tree, "vv-sets")));
    }

    @Test
    public void nodeUriPrefersMapUriAndMovesTheHCategoriesApart() throws Exception {
        // A non-empty mapUri wins, and an empty one falls back to uri. For file-strees-h,
        // /filestores/ in uri becomes /filestores-h/; for file-systems-h, /fspools/ becomes
        // /fspools-h/; other categories keep uri as it is.
        assertEquals("/m/filestores/x", rest.getUri(json("category", "file-strees-h", "mapUri", "/m/filestores/x", "uri", "/u")));
        assertEquals("/u", rest.getUri(json("mapUri", "", "uri", "/u")));
        assertEquals("/a/filestores-h/x", rest.getUri(json("category", "file-strees-h", "uri", "/a/filestores/x")));
        assertEquals("/a/fspools-h/x", rest.getUri(json("category", "file-systems-h", "uri", "/a/fspools/x")));
        assertEquals("/a/filestores/x", rest.getUri(json("category", "file-fstore", "uri", "/a/filestores/x")));
    }

    @Test
    public void propertyAtTopLevelWinsOverObjectAndAMissingOneIsNull() throws Exception {
        // A key at the top level is returned before the nested "object" is searched, and a key
        // found in neither gives null, not an exception.
        JSONObject data = new JSONObject().put("name", "top").put("object", json("name", "inner", "status", "ok"));
        assertEquals("top", rest.getProperty(data, "name"));
        assertEquals("ok", rest.getProperty(data, "status"));
        assertNull(rest.getProperty(data, "uri"));
    }

    @Test
    public void fieldsJoinTheQueryAndCollectionUrisLoseSchemeAndHost() {
        // The fields list is joined with ? or &, depending on whether the URI already has a query;
        // makeUri drops the scheme, host and port and keeps the path and query.
        assertEquals("/v?" + FIELDS, rest.appendFields("/v"));
        assertEquals("/v?a=1&" + FIELDS, rest.appendFields("/v?a=1"));
        assertEquals("/a/b?x=1", rest.makeUri("http://host:8080/a/b?x=1"));
        assertEquals("/a/b", rest.makeUri("https://host/a/b"));
    }

    /**
     * Host h-a shows volumes u1-u3 and set s-b u2-u4. As in the job, a volume reached from two parents
     * is a node under each.
     */
    private static IndexTreeAggregatedWrapperV1 tree() {
        // Each parent lists its three volumes as children and one collection URI; each volume node
        // carries a single parent and association, so u2 and u3 appear twice.
        IndexTreeAggregatedWrapperV1 tree = new IndexTreeAggregatedWrapperV1();
        tree.addCategory("hosts", parent(HOST, COLL_A, "u1", "u2", "u3"));
        tree.addCategory("vv-sets", parent(SET, COLL_B, "u2", "u3", "u4"));
        for (String uri : List.of("u1", "u2", "u3")) {
            tree.addCategory("virtual-volumes", volume(uri, HOST, AssociationNames.HOST_TO_VVOL));
        }
        for (String uri : List.of("u2", "u3", "u4")) {
            tree.addCategory("virtual-volumes", volume(uri, SET, AssociationNames.VVSET_TO_VVOL));
        }
        return tree;
    }

    /**
     * Status is fixed at ok, and children are added under virtual-volumes next to the collection
     * URI that grouping later puts in their place.
     */
    private static TreeCategoryIndividualWrapperV1 parent(String uri, String collection, String... volumes) {
        TreeCategoryIndividualWrapperV1 node = new TreeCategoryIndividualWrapperV1();
        node.setURI(uri);
        node.setStatus("ok");
        for (String volume : volumes) {
            node.addChildURI("virtual-volumes", volume);
        }
        node.setChildrenCollectionURI("virtual-volumes", collection);
        return node;
    }

    private static TreeCategoryIndividualWrapperV1 volume(String uri, String parent, AssociationNames association) {
        TreeCategoryIndividualWrapperV1 node = new TreeCategoryIndividualWrapperV1();
        node.setURI(uri);
        // Status comes from STATUS, so an unlisted URI would get null.
        node.setStatus(STATUS.get(uri));
        node.addParentURI(parent);
        node.setAssociationName(association);
        return node;
    }

    private static Set<String> volumesOf(IndexTreeAggregatedWrapperV1 tree, String category) {
        // Reads the virtual-volumes children of the category's first node, which in tree() is its
        // only parent.
        return tree.getTreeCategories(category).get(0).getChildURIs().get("virtual-volumes");
    }

    private static List<Integer> counts(TreeCategoryV1 node) {
        // Only valid after aggregation, because an individual node throws ClassCastException here.
        TreeCategoryTotalWrapperV1 total = (TreeCategoryTotalWrapperV1) node;
        return List.of(total.getTotal(), total.getOk(), total.getWarning(), total.getCritical(), total.getUnknown());
    }

    private static JsonNode only(JsonNode categories, String category) {
        // The category name is the failure message, so a wrong count shows which category failed.
        assertEquals(category, 1, categories.path(category).size());
        return categories.path(category).get(0);
    }

    /**
     * Takes key and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static JSONObject json(String... pairs) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put(pairs[i], pairs[i + 1]);
        }
        return json;
    }

    /** Calls a private method of the job. */
    @SuppressWarnings("unchecked")
    private <T> T call(String name, Object... args) throws Exception {
        // Matches by name only, unlike the argument count check in SearchSuggestionRestV1Test, so
        // among overloads the first one listed is used. The result is cast unchecked to whatever
        // type the caller assigns it to, so a wrong type fails only at that assignment.
        for (Method method : TreesRestV1.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return (T) method.invoke(rest, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
