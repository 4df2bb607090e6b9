/*
 * Serves the aggregated tree for one resource: its parents, its children and collapsed totals for
 * large child groups. For listed view-service paths with the new map builder enabled, it fetches a
 * prebuilt map index from the resource's /mapindex endpoint. A remote-copy handler covers
 * remote-copy paths. Otherwise it walks the graph with per-resource GETs: addParents first,
 * updateParents for volumes, then addChildren from the root. Next, aggregateChildren folds
 * categories whose total child count exceeds childLimit, and fixAggregatedLinks repoints parent
 * links. One IndexTreeAggregatedWrapperV1 is passed through every step and mutated in place, so
 * the step order matters.
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Table;
import com.google.common.collect.Table.Cell;
import com.hp.tpd.foundation.map.DeviceMapEntry;
import com.hp.tpd.foundation.map.DeviceMapIndex;
import com.hp.tpd.foundation.registration.PluginInfo;
import com.hp.tpd.foundation.web.response.ResponseUtil;
import com.hp.tpd.foundation.web.util.InbandRestRequestUtil;
import com.hp.tpd.resources.index.uiview.v1.model.tree.TreeCategoryIndividualV1;
import com.hp.tpd.resources.index.uiview.v1.model.tree.TreeCategoryTotalV1;
import com.hp.tpd.resources.index.uiview.v1.model.tree.TreeCategoryV1;
import com.hp.tpd.resources.index.uiview.v1.wrappers.tree.IndexTreeAggregatedWrapperV1;
import com.hp.tpd.resources.index.uiview.v1.wrappers.tree.TreeCategoryIndividualWrapperV1;
import com.hp.tpd.resources.index.uiview.v1.wrappers.tree.TreeCategoryTotalWrapperV1;
import com.hp.tpd.resources.index.uiview.v1.wrappers.tree.TreeLinksAssociationWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.locale.ViewUtils;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.web.AssociationNames;
import com.hp.tpd.share.web.URIUtil;
import com.hp.tpd.share.web.wrappers.base.OverallState;
import com.hp.tpd.share.web.wrappers.util.WrapperUtil;
import com.tpd.inform.data.util.TPDCollectionUtil;
import com.tpd.inform.util.TPDStringUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JAX-RS resource under /index/trees; it inherits okResponse and customError from ServerResource,
 * and its protected helpers let subclasses reuse the JSON access and tree-building steps.
 */
@Path("/index/trees")
public class TreesRestV1 extends ServerResource {

    private final static Logger logger = Logger.getLogger(TreesRestV1.class);

    /**
     * Query parameter added to every resource fetch by appendFields so responses carry only the
     * properties the tree code reads: category, uri, mapUri, parents, status, names and
     * descriptions.
     */
    private static final String FIELDS = "fields=uid,mapname,category,status,uri,parents,mapNodeDescription,mapUri,mapParentDescriptionData";
    /**
     * Categories of the requested root for which the final renaming of the "virtual-volumes" key
     * to "Virtual Volumes" is skipped; only key presence is checked, the Boolean values are never
     * read.
     */
    private static final Map<String, Boolean> DISABLE_VV_WORKAROUND_CATEGORY = new HashMap<String, Boolean>();

    static {
        DISABLE_VV_WORKAROUND_CATEGORY.put("vv-sets",true);
        DISABLE_VV_WORKAROUND_CATEGORY.put("ao-configs",true);
        DISABLE_VV_WORKAROUND_CATEGORY.put("cpgs",true);
    }

    /**
     * Path fragments matched with contains() against the requested resource URI; any match sends
     * the request to buildMapData when the new map builder is enabled in ServerConfig.
     */
    private final static List<String> NEW_BUILDER_PATHS = ImmutableList.of(
        "system/REST/systemviewservice/systems/",
        "system/REST/controllernodeviewservice/systems/",
        "system/REST/cageviewservice/systems/",
        "system/REST/portsviewservice/systems/",
        "system/REST/physicaldiskviewservice/systems/",

        "provisioning/REST/volumeviewservice/systems/",
        "provisioning/REST/hostviewservice/systems/",
        "provisioning/REST/cpgviewservice/systems/",
        "provisioning/REST/hostsetviewservice/systems/",
        "provisioning/REST/volumesetviewservice/systems/",

        "federation/REST/fmviewservice/clusters/",

        "provisioning/REST/aoconfigviewservice/systems/",

        "provisioning/REST/qosconfigviewservice/systems/",

        "provisioning/REST/fileservicessystemsviewservice/systems/",
        "provisioning/REST/filestoragepoolviewservice/systems/",
        "provisioning/REST/virtualfileserverviewservice/systems/",
        "provisioning/REST/filestoreviewservice/systems/",
        "provisioning/REST/fileshareviewservice/systems/",
        "security/REST/domainviewservice/systems/"
    );

    /**
     * Maps (parent category, child category) to the association name recorded on a child node in
     * addChildren; a pair missing here leaves the child without a parent URI or association.
     */
    private static HashBasedTable<String, String, AssociationNames> PARENT_2_CHILD_ASSOCIATION;

    static {
        // Both file-vfs child categories use the same VFS_TO_FILE_STORE association, and both file
        // store categories use FILE_STORE_TO_FILE_SHARE for their shares.
        PARENT_2_CHILD_ASSOCIATION = HashBasedTable.create();
        PARENT_2_CHILD_ASSOCIATION.put("hw-drive-cages", "hw-disks", AssociationNames.DRIVECAGE_TO_DISK);
        PARENT_2_CHILD_ASSOCIATION.put("hw-controller-nodes", "hw-ports", AssociationNames.CONTROLLERNODE_TO_PORT);
        PARENT_2_CHILD_ASSOCIATION.put("hw-ports", "hosts", AssociationNames.PORT_TO_HOST);
        PARENT_2_CHILD_ASSOCIATION.put("hw-ports", "hw-drive-cages", AssociationNames.PORT_TO_DRIVECAGE);
        PARENT_2_CHILD_ASSOCIATION.put("vv-sets", "virtual-volumes", AssociationNames.VVSET_TO_VVOL);
        PARENT_2_CHILD_ASSOCIATION.put("cpgs", "virtual-volumes", AssociationNames.CPG_TO_VVOL);
        PARENT_2_CHILD_ASSOCIATION.put("host-sets", "hosts", AssociationNames.HOSTSET_TO_HOST);
        PARENT_2_CHILD_ASSOCIATION.put("qos-configs", "virtual-volumes", AssociationNames.QOS_TO_VVOLS);
        PARENT_2_CHILD_ASSOCIATION.put("hosts", "virtual-volumes", AssociationNames.HOST_TO_VVOL);
        PARENT_2_CHILD_ASSOCIATION.put("host-sets", "virtual-volumes", AssociationNames.HOSTSET_TO_VVOL);
        PARENT_2_CHILD_ASSOCIATION.put("file-vfs", "file-fstore", AssociationNames.VFS_TO_FILE_STORE);
        PARENT_2_CHILD_ASSOCIATION.put("file-vfs", "file-strees-h", AssociationNames.VFS_TO_FILE_STORE);
        PARENT_2_CHILD_ASSOCIATION.put("file-fstore", "file-shares", AssociationNames.FILE_STORE_TO_FILE_SHARE);
        PARENT_2_CHILD_ASSOCIATION.put("file-strees-h", "file-shares", AssociationNames.FILE_STORE_TO_FILE_SHARE);

        PARENT_2_CHILD_ASSOCIATION.put("federation-systems", "host-sets", AssociationNames.SYSTEM_TO_HOSTSET);
        PARENT_2_CHILD_ASSOCIATION.put("federation-systems", "hosts", AssociationNames.SYSTEM_TO_HOST);

        PARENT_2_CHILD_ASSOCIATION.put("storage-containers", "storage-container-virtual-machines", AssociationNames.STORAGECONTAINER_TO_VIRTUALMACHINES);
    }

    /**
     * Builds the tree from the server-side map index instead of walking links; childDepth and
     * parentDepth are passed in but only childLimit reaches the index request.
     */
    public Response buildMapData(String sessionToken, String cookie, String acceptLanguages, UriInfo uriInfo,
                                 String resourceURI, Integer childDepth, Integer parentDepth, Integer childLimit) throws BaseException {
        IndexTreeAggregatedWrapperV1 treeAggregated = new IndexTreeAggregatedWrapperV1();
        String resourceUrl = URIUtil.buildServiceURI(uriInfo.getBaseUri(), resourceURI).toString() + "/mapindex?childLimit=" + childLimit;
        Response response = InbandRestRequestUtil.get(resourceUrl, sessionToken, cookie, acceptLanguages);

        // A non-OK index response is turned into an error response carrying the same status and
        // body text.
        if(response.getStatus() != Response.Status.OK.getStatusCode()) {
            return buildErrorResponse(response);
        }

        DeviceMapIndex mapIndex = ResponseUtil.getObject(response, DeviceMapIndex.class, sessionToken);
        response.close();
        Map<String, LinkedHashSet<DeviceMapEntry>> category2entries = mapIndex.getCategory2Entries();

        // A null entry map produces a tree with no nodes, but the root URI check below still
        // applies.
        if(category2entries != null) {
            List<String> categoriesOrder = mapIndex.getCategoriesOrder();
            if(categoriesOrder == null) {
                throw new BaseException("No categories order has been set!");
            }
            // Entries are added in the index's category order, so categories missing from that
            // list are dropped even if they have entries.
            categoriesOrder.forEach(category -> {
                LinkedHashSet<DeviceMapEntry> entries = category2entries.get(category);
                if(entries != null && !entries.isEmpty()) {
                    entries.forEach(child -> {treeAggregated.addEntry(child);});
                }
            });
        }
        treeAggregated.setParent2childrenURIs(mapIndex.getParent2ChildURIs());
        // The parent-to-child links are copied before this check, but nothing is returned without
        // an origin URI.
        if(mapIndex.getOriginURI() == null) {
            throw new BaseException("Root URI is not set for map index");
        }
        treeAggregated.setRootUri(mapIndex.getOriginURI());
        return super.okResponse( treeAggregated );
    }

    /**
     * Returns the special-case handler for a resource path, or null so the generic walk is used;
     * subclasses can override this to add handlers.
     */
    protected MapViewDataHandler getCustomHandler(String resourceURI) {
        MapViewDataHandler ret = null;
        if(resourceURI.startsWith("remotecopy/REST/rcviewservice/")) {
            ret = new RemoteCopyMapDataHandler();
        }
        return ret;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    @Consumes(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    @Path("/aggregated/{ResourceURI:.*}")
    public Response getTreesAggregated( @HeaderParam("X-API-Version") String apiVersion,
                                        @HeaderParam("Authorization") String sessionToken,
                                        @HeaderParam("Cookie") String cookie,
                                        @HeaderParam("Accept-Language") String acceptLanguages,
                                        @Context UriInfo uriInfo,
                                        @PathParam("ResourceURI") String resourceURI,
                                        @QueryParam("childDepth") @DefaultValue("100") Integer childDepth,
                                        @QueryParam("parentDepth") @DefaultValue("100") Integer parentDepth,
                                        @QueryParam("childLimit") @DefaultValue("20") Integer childLimit
                                      ) throws  BaseException
    {
        // The new-builder check comes first, so a path that matches both a new-builder fragment
        // and the remote-copy prefix goes to buildMapData.
        if(ServerConfig.isUseNewMapBuilder()) {
            for(String newBuilderPath : NEW_BUILDER_PATHS) {
                if (resourceURI.contains(newBuilderPath)) {
                    return this.buildMapData(sessionToken, cookie, acceptLanguages, uriInfo, resourceURI, childDepth,
                            parentDepth, childLimit);
                }
            }
        }
        MapViewDataHandler customHandler = getCustomHandler(resourceURI);
        if(customHandler != null) {
            return customHandler.getTreeData(sessionToken, cookie, acceptLanguages, uriInfo, resourceURI, childDepth,
                    parentDepth, childLimit);
        }
        IndexTreeAggregatedWrapperV1 treeAggregated = new IndexTreeAggregatedWrapperV1();
        // Only the resource itself is fetched here; appendFields limits the reply to the fields
        // the tree reads.
        String resourceUrl = URIUtil.buildServiceURI(uriInfo.getBaseUri(), resourceURI).toString();
        Response response = null;
        JSONObject currentData = null;
        try {
            // The finally block closes the response on every path, including the early error
            // return.
            response = InbandRestRequestUtil.get(appendFields(resourceUrl), sessionToken, cookie, acceptLanguages);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                return buildErrorResponse(response);
            }
            currentData = InbandRestRequestUtil.parseJSONString(response);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        // Parents are added before children, so ancestor categories appear ahead of the root and
        // child categories in the wrapper's insertion order.
        addParents(sessionToken, cookie, acceptLanguages, parentDepth, currentData, treeAggregated);
        String currentCategory = getCategory(currentData);
        // For a volume root, the CPG parent nodes added just above get a User/Copy label; this
        // must run before aggregation because updateParents casts every cpg node to the individual
        // wrapper.
        if ("virtual-volumes".equals(currentCategory)) {
            updateParents(treeAggregated, currentData);
        }
        // The root has no parent category, so no association or parent URI is set on it.
        addChildren(sessionToken, cookie, acceptLanguages, childDepth, currentData, treeAggregated, null, null);
        // Returns URIs of parents whose child groups were collapsed; a non-empty set means at
        // least one total node exists and links need repointing.
        Set<String> fixLinksParents = aggregateChildren(treeAggregated, childLimit);
        if(!fixLinksParents.isEmpty()) {
            fixAggregatedLinks(treeAggregated, fixLinksParents);
        }
        // Overwrites any root URI set during addParents; this uses the raw "uri" property, not
        // "mapUri".
        treeAggregated.setRootUri(getProperty(currentData, "uri"));
        if(!DISABLE_VV_WORKAROUND_CATEGORY.containsKey(currentCategory)) {
            // Example: a qos-configs root named "all_others" whose volumes became one total with
            // 501 members is re-added under "Virtual Volumes"; a total of 500 or less keeps the
            // original key.
            if ("qos-configs".equals(currentCategory) && "all_others".equals(getProperty(currentData, "name"))) {
                List<TreeCategoryV1> volumes = treeAggregated.getTreeCategories("virtual-volumes");
                if (volumes != null && volumes.size() == 1 && (volumes.get(0) instanceof TreeCategoryTotalWrapperV1)) {
                    TreeCategoryTotalWrapperV1 aggregate = (TreeCategoryTotalWrapperV1) volumes.get(0);
                    if (aggregate.getTotal() > 500) {
                        volumes = treeAggregated.removeCategory("virtual-volumes");
                        treeAggregated.addCategory("Virtual Volumes", volumes);
                    }
                }
            } else if(!fixLinksParents.isEmpty() && treeAggregated.containsCategory("virtual-volumes")){
                List<TreeCategoryV1> volumes = treeAggregated.removeCategory("virtual-volumes");
                treeAggregated.addCategory("Virtual Volumes", volumes);
            }
        }
        return super.okResponse( treeAggregated );
    }

    /**
     * Recursively adds ancestors up to parentDepth levels; each recursive call is made before its
     * parent is added, so the farthest ancestors reached are added to their categories first.
     */
    protected void addParents(String sessionToken, String cookie, String acceptLanguages, int parentDepth,
                              JSONObject currentData, IndexTreeAggregatedWrapperV1 treeAggregated) throws BaseException {
        JSONArray parents = getParents(currentData);
        // The recursion ends here, so the root URI is left as the URI of the last node reached
        // with no parents or no depth left; getTreesAggregated replaces it afterwards.
        if(parentDepth == 0 || parents == null || parents.length() == 0) {
            treeAggregated.setRootUri(getUri(currentData));
            return;
        }
        for(int i = 0; i < parents.length(); i++) {
            String parent = getString(parents, i);
            JSONObject parentData = getJson(sessionToken, cookie, acceptLanguages, appendFields(parent));
            // A parent URL may return a collection; its first member is then used as the parent
            // record, and an empty or unreadable members array yields null and the parent is
            // skipped.
            if(parentData.has("members")) {
                JSONArray members = getArray(parentData, "members");
                if(members != null) {
                    parentData = getObject(members, 0);
                }
            }
            if(parentData != null) {
                addParents(sessionToken, cookie, acceptLanguages, parentDepth - 1, parentData, treeAggregated);
                // The parent node gets one child link pointing back to the node it was reached
                // from, keyed by that node's category.
                treeAggregated.addCategory(getCategory(parentData), makeIndividualCategory(parentData, currentData));
            }
        }
    }

    /**
     * Depth-first walk from one node: adds it under its category, then follows each child REL that
     * PluginInfo lists for the category, fetching and recursing into each member with childDepth
     * reduced by one.
     */
    private void addChildren(String sessionToken, String cookie, String acceptLanguages, int childDepth,
                             JSONObject currentData, IndexTreeAggregatedWrapperV1 treeAggregated, String parentCategory, String parentUri) throws BaseException {
        String currentCategory = getCategory(currentData);
        String currentUri = getUri(currentData);
        TreeCategoryIndividualV1 individualCategory = makeIndividualCategory(currentData);
        // Only non-root calls carry a parent category; the pair must be in
        // PARENT_2_CHILD_ASSOCIATION to link the child back to its parent.
        if(parentCategory != null) {
            AssociationNames associationName = PARENT_2_CHILD_ASSOCIATION.get(parentCategory, currentCategory);
            if(associationName != null) {
                // getUri rewrites file-strees-h URIs to "filestores-h"; this reverses it so the
                // recorded parent URI uses the server's "filestores" path.
                if(parentUri.contains("filestores-h")){
                    individualCategory.addParentURI(parentUri.replace("filestores-h", "filestores"));
                } else {
                    individualCategory.addParentURI(parentUri);
                }
                individualCategory.setAssociationName(associationName);
            }
        }
        // A node without a category is not added, yet its children are still walked below.
        if(currentCategory != null) {
            treeAggregated.addCategory(currentCategory, individualCategory );
        }
        if ( childDepth == 0 ) {
            return;
        }
        // No registered child RELs for the category means a leaf, whatever depth remains.
        List<String> childrenRELs = PluginInfo.getChildrenRELs( currentCategory );
        if ( ( childrenRELs == null ) || ( childrenRELs.isEmpty() ) ) {
            return;
        }
        for ( String childrenREL : childrenRELs ) {
            // Only the first link with the REL is used; findLink checks top-level links before
            // those inside "object".
            JSONObject childrenLink = findLink( childrenREL, currentData );
            if (  childrenLink == null ) {
                if(logger.isDebugEnabled()) {
                    logger.debug("REL=" + childrenREL + " not found in: " + currentData.toString());
                }
                continue;
            }
            String method = getProperty(childrenLink, "method");
            // Links with any method other than GET are ignored.
            if (  method.equals("GET") ) {
                String childrenCollURL = getProperty(childrenLink, "href");
                JSONObject childrenData = getJson(sessionToken, cookie, acceptLanguages, appendFields(childrenCollURL));
                // A child collection without "members" aborts the whole request with status 500,
                // unlike missing links, which are only logged.
                if (  ! childrenData.has( "members" ) ) {
                    logger.error("REL="+childrenREL+" returned data with no 'members' property: " + childrenData.toString() );
                    throw new BaseException("REL="+childrenREL+" returned data with no 'members' property",500);
                }
                JSONArray members = getArray(childrenData, "members");
                if ( members != null ) {
                    String childCategory = null;
                    for ( int i=0; i < members.length(); i++ ) {
                        JSONObject childData = getObject(members, i);
                        // The category of the first member is used for every member of this
                        // collection, so a mixed collection is filed under one category.
                        if(childCategory == null) {
                            childCategory = getCategory(childData);
                        }
                        individualCategory.addChildURI(childCategory, getUri(childData));
                        addChildren( sessionToken, cookie, acceptLanguages, childDepth-1, childData, treeAggregated, currentCategory, currentUri);
                    }
                    // The collection link is stored as path and query only, without the added
                    // fields parameter; with no members childCategory stays null and the link is
                    // stored under a null key.
                    individualCategory.setChildrenCollectionURI(childCategory, makeUri(childrenCollURL));
                }
            }
        }
    }

    /**
     * For each (child category, collection-URI list) cell from buildParentsWithChildrenOverLimit,
     * replaces the matching individual nodes in that category with one total node whose URI is the
     * list.
     */
    private Set<String> aggregateChildren(IndexTreeAggregatedWrapperV1 treeAggregated, int childLimit) {
        Set<String> fixLinksParents = new HashSet<>();
        Table<String, List<String>, Set<String>> category2collURIs2childURIs = buildParentsWithChildrenOverLimit(treeAggregated, childLimit, fixLinksParents);
        if(category2collURIs2childURIs.isEmpty()) {
            return fixLinksParents;
        }
        for (Cell<String, List<String>, Set<String>> cell : category2collURIs2childURIs.cellSet()) {
            TreeCategoryTotalV1 treeCategoryTotal = new TreeCategoryTotalWrapperV1();
            treeCategoryTotal.setURI(cell.getColumnKey());
            List<TreeCategoryV1> treeCategories = treeAggregated.getTreeCategories(cell.getRowKey());
            // Counts entries before the first match so the total takes the first removed node's
            // position. Example: [A,B,C,D] with B and D in the cell gives index 1, and the list
            // becomes [A,total,C].
            int firstRemovedIndex = 0;
            boolean first = false;
            for (Iterator<TreeCategoryV1> it = treeCategories.iterator(); it.hasNext();) {
                TreeCategoryV1 treeCategory = it.next();
                if (cell.getValue().contains(treeCategory.getURI())) {
                    update(treeCategoryTotal , (TreeCategoryIndividualV1) treeCategory);
                    first = true;
                    it.remove();
                }
                if (!first) {
                    firstRemovedIndex++;
                }
            }
            // When nothing matched, the index equals the list size and the total is appended at
            // the end.
            treeCategories.add(firstRemovedIndex, treeCategoryTotal);
        }
        return fixLinksParents;
    }

    /**
     * Decides which child groups to collapse and rewrites the parents' child links to point at
     * collection URIs; parents touched are added to fixLinksParents.
     */
    private Table<String, List<String>, Set<String>> buildParentsWithChildrenOverLimit(IndexTreeAggregatedWrapperV1 treeAggregated, int childLimit, Set<String> fixLinksParents) {
        Map<String, Integer> category2count = new HashMap<>();
        LinkedListMultimap<String, TreeCategoryV1> treeCategories = treeAggregated
                .getTreeCategoriesInternal();
        // First pass sums child counts per child category over all nodes. Example: two hosts with
        // 15 volumes each give 30, which exceeds a limit of 20, so both hosts' volumes are
        // collapsed even though each alone is under the limit.
        for (TreeCategoryV1 treeCategory : treeCategories.values()) {
            Map<String, Integer> count = treeCategory.getChildrenCount();
            for(Entry<String, Integer> entry : count.entrySet()) {
                if(!category2count.containsKey(entry.getKey())) {
                    category2count.put(entry.getKey(), entry.getValue());
                } else {
                    int current = category2count.get(entry.getKey());
                    category2count.put(entry.getKey(), entry.getValue() + current);
                }
            }
        }
        Table<String, List<String>, Set<String>> category2collURIs2childURIs = HashBasedTable.create();
        for (TreeCategoryV1 treeCategory : treeCategories.values()) {
            // childURIs below is a live view into this node's multimap, so removals from it change
            // the node's own child links.
            SetMultimap<String, String> childrenCategory2URIs = treeCategory.getChildURIs();
            Map<String, String> childrenCategory2collectionURI = treeCategory.getChildrenCategory2collectionURI();
            if (childrenCategory2URIs != null) {
                HashMap<Set<String>, String> newValues = new HashMap<>();
                for (String childCategory : childrenCategory2URIs.keySet()) {
                    Set<String> childURIs = childrenCategory2URIs.get(childCategory);
                    int totalCount = category2count.get(childCategory);
                    if (totalCount > childLimit) {
                        fixLinksParents.add(treeCategory.getURI());
                        String collectionUri = childrenCategory2collectionURI.get(childCategory);
                        // The first parent seen for a category creates a row keyed by a
                        // one-element list holding its collection URI, with a copy of its child
                        // URIs.
                        if (!category2collURIs2childURIs.containsRow(childCategory)) {
                            category2collURIs2childURIs.put(childCategory,
                                    TPDCollectionUtil.create(collectionUri),
                                    new HashSet<String>(childURIs));
                        } else {
                            HashMap<List<String>, Set<String>> remainders = new HashMap<>();
                            Map<List<String>, Set<String>> collURIs2childURIs = category2collURIs2childURIs
                                    .row(childCategory);
                            // workaround for overlapping collectionURIs.
                            for (Entry<List<String>, Set<String>> collURIs2chURIsEntry : collURIs2childURIs
                                    .entrySet()) {
                                // Example: existing key [c1] holds {v1,v2,v3} and this parent
                                // (collection c2) has {v2,v4}. v2 moves to removed, leaving the
                                // parent {v4}; the existing set keeps {v2} under key [c1,c2],
                                // remainder [c1] gets {v1,v3}, and [c2] gets {v4}.
                                boolean overlap = false;
                                Iterator<String> chCat2URIsEntryIt = childURIs
                                        .iterator();
                                Set<String> removed = new HashSet<>();
                                while (chCat2URIsEntryIt.hasNext()) {
                                    String chURI = chCat2URIsEntryIt.next();
                                    if (collURIs2chURIsEntry.getValue()
                                            .contains(chURI)) {
                                        overlap = true;
                                        removed.add(chURI);
                                        chCat2URIsEntryIt.remove();
                                    }
                                }
                                if (overlap) {
                                    Set<String> remainder = new HashSet<>();
                                    Iterator<String> collURIs2chURIsEntryIt = collURIs2chURIsEntry
                                            .getValue().iterator();
                                    while (collURIs2chURIsEntryIt.hasNext()) {
                                        String chURI = collURIs2chURIsEntryIt
                                                .next();
                                        if (!removed.contains(chURI)) {
                                            remainder.add(chURI);
                                            collURIs2chURIsEntryIt.remove();
                                        }
                                    }
                                    // The copy is made before the key list is extended below, so
                                    // the remainder keeps only the old collection URIs.
                                    List<String> remainderKey = TPDCollectionUtil
                                            .copy(collURIs2chURIsEntry.getKey());
                                    // The key list is extended in place, so the same map entry now
                                    // names every collection that shares these children.
                                    collURIs2chURIsEntry.getKey().add(
                                            collectionUri);
                                    if (!remainder.isEmpty()) {
                                        remainders.put(remainderKey, remainder);
                                    }
                                }
                            }
                            // New entries are put only after iterating the row, since adding to it
                            // inside the loop would change the map being iterated.
                            if (!childURIs.isEmpty()) {
                                collURIs2childURIs.put(
                                        TPDCollectionUtil.create(collectionUri),
                                        new HashSet<String>(childURIs));
                            }
                            for (Entry<List<String>, Set<String>> listSetEntry : remainders
                                    .entrySet()) {
                                collURIs2childURIs.put(listSetEntry.getKey(),
                                        listSetEntry.getValue());
                            }
                        }
                        // The set is saved so it can be rewritten after this parent's categories
                        // are done. It cannot be rewritten here because the loop over the child
                        // categories is still reading the parent's child URIs.
                        newValues.put(childURIs, collectionUri);
                    }
                }
                // Each collapsed group's child URIs are replaced by its single collection URI, so
                // the parent links to the total node instead of individual children.
                for(Entry<Set<String>, String> setStringEntry : newValues.entrySet()) {
                    setStringEntry.getKey().clear();
                    setStringEntry.getKey().add(setStringEntry.getValue());
                }
            }
        }
        return category2collURIs2childURIs;
    }

    /**
     * After aggregation, repoints child links of parents in fixLinksParents: for each other
     * category, the parent's links for that category are replaced by the URIs of the nodes whose
     * parent URIs include it.
     */
    private void fixAggregatedLinks(IndexTreeAggregatedWrapperV1 treeAggregated, Set<String> fixLinksParents) {
        Map<String, Collection<TreeCategoryV1>> categories = treeAggregated.getTreeCategories();
        Map<String, List<TreeCategoryV1>> needToFix = new HashMap<>();
        for(Entry<String, Collection<TreeCategoryV1>> entry : categories.entrySet()) {
            for(TreeCategoryV1 category : entry.getValue()) {
                if(fixLinksParents.contains(category.getURI())) {
                    if(!needToFix.containsKey(entry.getKey())) {
                        needToFix.put(entry.getKey(), new ArrayList<>());
                    }
                    needToFix.get(entry.getKey()).add(category);
                }
            }
        }
        for(Entry<String, List<TreeCategoryV1>> needToFixEntry : needToFix.entrySet()) {
            for(TreeCategoryV1 needToFixCategory : needToFixEntry.getValue()) {
                SetMultimap<String, String> childrenCategory2URIs = needToFixCategory.getChildURIs();
                String needToFixCategoryUri = needToFixCategory.getURI();
                for(Entry<String, Collection<TreeCategoryV1>> categoryEntry : categories.entrySet()) {
                    // A parent is never relinked to nodes of its own category.
                    if(categoryEntry.getKey().equals(needToFixEntry.getKey())) {
                        continue;
                    }
                    boolean clear = true;
                    for(TreeCategoryV1 category : categoryEntry.getValue()) {
                        Set<String> parentURIs = category.getParentURIs();
                        if(parentURIs != null && parentURIs.contains(needToFixCategoryUri)) {
                            // The parent's existing links for a category are cleared only once, on
                            // the first node claiming it, so several claiming nodes add up instead
                            // of overwriting each other; categories with no claiming node keep
                            // their old links.
                            if(clear) {
                                if(childrenCategory2URIs.containsKey(categoryEntry.getKey())) {
                                    childrenCategory2URIs.get(categoryEntry.getKey()).clear();
                                }
                                clear = false;
                            }
                            childrenCategory2URIs.put(categoryEntry.getKey(), category.getURI());
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: "a/b" becomes "a/b?fields=uid,...", and "a/b?x=1" becomes "a/b?x=1&fields=uid,...".
     */
    protected String appendFields(String url) {
        StringBuilder withFields = new StringBuilder(url);
        if(url.contains("?")) {
            withFields.append("&").append(FIELDS);
        } else {
            withFields.append("?").append(FIELDS);
        }
        return withFields.toString();
    }

    protected String makeUri(String fullUrl){
        URI fullUri = URI.create(fullUrl);
        StringBuilder uriBuffer = new StringBuilder();
        uriBuffer.append(fullUri.getPath());
        String query = fullUri.getQuery();
        if(query != null){
            uriBuffer.append("?").append(query);
        }
        return uriBuffer.toString();
    }

    /**
     * Builds a leaf node from the JSON fields; the URI goes through getUri, so mapUri wins over
     * uri when present.
     */
    protected TreeCategoryIndividualV1 makeIndividualCategory(JSONObject individualData) {
        TreeCategoryIndividualWrapperV1 category = new TreeCategoryIndividualWrapperV1();
        category.setName(getProperty(individualData, "mapname") );
        category.setStatus(getProperty(individualData, "status"));
        category.setURI(getUri(individualData));
        category.setDescription(getProperty(individualData, "mapNodeDescription"));
        return category;
    }

    /**
     * Used for parents: the new node links to the one child it was reached from; a null child
     * gives a node with no child links.
     */
    protected TreeCategoryIndividualV1 makeIndividualCategory(JSONObject individualData, JSONObject childData) {
        TreeCategoryIndividualV1 category = makeIndividualCategory(individualData);
        if(childData != null) {
            category.addChildURI(getCategory(childData), getUri(childData));
        }
        return category;
    }

    /**
     * Folds one individual node into a total; addContainedURI reports whether the URI is new, so a
     * repeated node is not counted twice in the total or status buckets.
     */
    private void update(TreeCategoryTotalV1 categoryTotal , TreeCategoryIndividualV1 categoryIndividual) {
        boolean notContained = categoryTotal.addContainedURI(categoryIndividual.getURI());
        if(notContained) {
            categoryTotal.incrementTotal();
            String status = categoryIndividual.getStatus();
            // Statuses are bucketed by their overall state; any state besides normal, degraded and
            // failed is counted as unknown.
            OverallState state = WrapperUtil.getOverallStateFromAtlas(status);
            switch (state) {
                case NORMAL :
                    categoryTotal.incrementOK();
                    break;
                case DEGRADED :
                    categoryTotal.incrementWarning();
                    break;
                case FAILED :
                    categoryTotal.incrementCritical();
                    break;
                default :
                    categoryTotal.incrementUnknown();
                    break;
            }
        }
        // Child and parent URIs are merged even for repeated nodes, so the total links to the
        // union of its members' links.
        categoryTotal.addAllChildURIs(categoryIndividual.getChildURIs());
        categoryTotal.addParentURIs(categoryIndividual.getParentURIs());
        // The association comes from the first folded node only; later members never change its
        // name or parent URI.
        if(categoryTotal.getAssociation() == null) {
            final TreeLinksAssociationWrapperV1 association = new TreeLinksAssociationWrapperV1();
            association.setName(categoryIndividual.getAssociationName());
            association.setParentUri(categoryIndividual.getFirstParentURI());
            categoryTotal.setAssociation(association);
        }
    }

    /**
     * Passes the upstream status, status family and body text to customError, so callers see the
     * inner service's error.
     */
    protected Response buildErrorResponse(Response response) throws BaseException {
        String responseText = ResponseUtil.getObjectFromGet(response, String.class);
        return customError(response.getStatus(), response.getStatusInfo().getFamily(),
                responseText);
    }

    /**
     * GETs a URL and parses the body as JSON; a non-OK status becomes a BaseException carrying the
     * body text and status, and the response is closed in all cases.
     */
    protected JSONObject getJson(String sessionToken, String cookie, String acceptLanguages, String URL)
            throws BaseException {
        Response response = null;
        try {
            response = InbandRestRequestUtil.get(URL, sessionToken, cookie, acceptLanguages);

            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                String errorText = ResponseUtil.getObjectFromGet(response, String.class);
                throw new BaseException(errorText, response.getStatus());
            }
            return InbandRestRequestUtil.parseJSONString(response);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    protected String getCategory(JSONObject jsonData){
        return getProperty(jsonData, "category");
    }

    /**
     * Prefers "mapUri"; if that is null or empty, "uri" is used, with "filestores" rewritten to
     * "filestores-h" for file-strees-h nodes and "fspools" to "fspools-h" for file-systems-h
     * nodes.
     */
    protected  String getUri(JSONObject jsonData) {
        String uri = getProperty(jsonData, "mapUri");
        if(StringUtils.isEmpty(uri)) {
            uri = getProperty(jsonData, "uri");
            if("file-strees-h".equals(getCategory(jsonData))) {
                uri = uri.replace("filestores", "filestores-h");
            }
            if("file-systems-h".equals(getCategory(jsonData))) {
                uri = uri.replace("fspools", "fspools-h");
            }
        }
        return uri;
    }

    /**
     * Reads "parents" from the top level, else from the nested "object"; a missing array or JSON
     * error returns null, which addParents treats as having no parents.
     */
    private JSONArray getParents(JSONObject jsonData) {
        JSONArray jsonArray = null;
        try {
            if (jsonData.has("parents")) {
                jsonArray = jsonData.getJSONArray("parents");

            } else if (jsonData.has("object")) {
                JSONObject jsonObject = jsonData.getJSONObject("object");
                jsonArray = jsonObject.getJSONArray("parents");
            }
            return jsonArray;
        } catch(JSONException ex) {
            logger.error("Failed to get 'parents' property", ex );
            return null;
        }
    }

    /**
     * Looks up a string at the top level, then inside "object"; an absent property or JSON error
     * returns null, and callers must handle null.
     */
    protected String getProperty(JSONObject jsonData, String propName)
    {
        try {
            JSONObject jsonObject = jsonData;
            if ( jsonObject.has( propName )) {
                return jsonObject.getString(propName);
            }
            if ( jsonObject.has( "object" )) {
                jsonObject = jsonData.getJSONObject("object");
            }
            if ( jsonObject.has( propName )) {
                return jsonObject.getString(propName);
            }
            if(logger.isDebugEnabled()) {
                logger.debug("No property '" + propName + "' in JSON: " + jsonData.toString());
            }
            return null;
        }
        catch ( JSONException ex ) {
            logger.error("Failed to get property '"+propName+"' in JSON: " + jsonData.toString() );
            return null;
        }
    }

    /**
     * Top-level array first, else one inside "object"; with neither, getArray runs on the original
     * object, logs the failure and returns null.
     */
    private JSONArray getArrayProperty(JSONObject jsonData, String propName) {
        JSONObject jsonObject = jsonData;
        if ( jsonObject.has( propName )) {
            return getArray(jsonObject, propName);
        }
        if ( jsonObject.has( "object" )) {
            jsonObject = getObject(jsonData, "object");
        }
        if(jsonObject != null){
            return getArray(jsonObject, propName);
        }
        return null;
    }

    /**
     * Returns the first link whose "rel" matches, or null if none is found.
     */
    protected JSONObject findLink( String relName, JSONObject jsonData ) throws BaseException
    {
        List<JSONObject> links = findLinks( relName, jsonData );
        if ( links.isEmpty() ) {
            return null;
        }
        return links.get( 0 );
    }

    /**
     * Collects matching links from this object's "links" array, then from the nested "object"
     * recursively, so outer links come first.
     */
    private List<JSONObject> findLinks( String relName, JSONObject jsonData ) throws BaseException
    {
        List<JSONObject> allLinks = new ArrayList<>();
        JSONObject jsonObject = jsonData;
        if ( jsonObject.has( "links" )) {
            List<JSONObject> links = findLinks( relName, getArrayProperty(jsonData, "links") );
            if ( links != null ) {
                allLinks.addAll( links );
            }
        }
        if ( jsonObject.has( "object" ) ) {
            JSONObject object = getObject(jsonData, "object");
            if(object != null) {
                List<JSONObject> links = findLinks(relName, object);
                if (links != null) {
                    allLinks.addAll(links);
                }
            }
        }
        return allLinks;
    }

    /**
     * These accessors log JSON errors and return null instead of throwing, so callers check for
     * null.
     */
    private JSONObject getObject(JSONObject jsonData, String propName) {
        try {
            return jsonData.getJSONObject(propName);
        } catch (JSONException ex) {
            logger.error("Failed to get '" + propName + "' object from JSON: " + jsonData.toString());
            return null;
        }
    }

    protected JSONObject getObject(JSONArray array, int index) {
        try {
            return array.getJSONObject(index);
        } catch (JSONException ex) {
            logger.error("Failed to get object from array at index " + index);
            return null;
        }
    }

    private String getString(JSONArray array, int index) {
        try {
            return array.getString(index);
        } catch (JSONException ex) {
            logger.error("Failed to get String from array at index " + index);
            return null;
        }
    }

    protected JSONArray getArray(JSONObject jsonData, String propName){
        try {
            return jsonData.getJSONArray(propName);
        } catch(JSONException ex) {
            logger.error("Failed to get '"+propName+"' array from JSON: " + jsonData.toString() );
            return null;
        }
    }

    /**
     * Entries that are not JSON objects are logged and skipped, and the remaining entries are
     * still checked.
     */
    private List<JSONObject> findLinks( String relName, JSONArray links ) throws BaseException
    {
        List<JSONObject> matchingLinks = new ArrayList<>();
        for ( int i=0; i < links.length(); i++ ) {
            try {
                JSONObject linkData = links.getJSONObject( i );
                String rel = getProperty(linkData, "rel");
                if ( TPDStringUtil.nonNullEquals( rel, relName )) {
                    matchingLinks.add( linkData );
                }
            } catch (JSONException ex) {
                logger.error("Failed to get link object at index = " + i );
            }
        }
        return matchingLinks;
     }

     /**
      * Appends a User, Copy or User/Copy label to each CPG node's description by comparing the
      * volume's mapParentDescriptionData with the CPG name: empty means both, equal means user,
      * anything else copy.
      */
     protected void updateParents( IndexTreeAggregatedWrapperV1  treeAggregated, JSONObject currentData)
     {
         List<TreeCategoryV1> treeCategories = treeAggregated.getTreeCategories("cpgs");
         if(treeCategories!=null) {
             for ( Iterator<TreeCategoryV1> it = treeCategories.iterator(); it.hasNext(); ) {
                 TreeCategoryIndividualWrapperV1 treeCategory = (TreeCategoryIndividualWrapperV1) it.next();
                 String name = treeCategory.getName();
                 String parentData = getProperty(currentData, "mapParentDescriptionData");
                 String parentCpgType;
                 if(parentData == null || parentData.isEmpty() ) {
                     parentCpgType = ViewUtils.localizedString("Tree.VvToCpgRelation.BOTH", "User/Copy");
                 } else if ( parentData.equals(name)) {
                     parentCpgType = ViewUtils.localizedString("Tree.VvToCpgRelation.USER", "User");
                 } else {
                     parentCpgType = ViewUtils.localizedString("Tree.VvToCpgRelation.COPY", "Copy");
                 }

                 // The label is added to the model attribute after four spaces, and the node's
                 // earlier description is overwritten.
                 String description = treeCategory.getAttributes().getModel();
                 String updatedDescription = description + "    " + parentCpgType;
                 treeCategory.setDescription(updatedDescription);
             }
         }
    }

}
