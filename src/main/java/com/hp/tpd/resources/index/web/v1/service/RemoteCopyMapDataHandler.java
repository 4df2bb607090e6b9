/*
 * Builds the aggregated tree for a remote copy map view. It fetches the root resource through an
 * in-band REST call, adds its parents, then walks down child links recursively, adding each node
 * to one shared IndexTreeAggregatedWrapperV1. getTreeData must fetch the root first, since
 * addParents and getChildren both read the JSON it returns. Ordinary nodes follow the child RELs
 * registered for their category. A remote copy volume is shown as a virtual volume, and its backup
 * volumes are expanded, through the data store and the storage API, into target volume, target
 * group and target system nodes.
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.hp.tpd.foundation.registration.PluginInfo;
import com.hp.tpd.foundation.web.HypermediaUtil;
import com.hp.tpd.foundation.web.util.InbandRestRequestUtil;
import com.hp.tpd.resources.index.uiview.v1.model.tree.TreeCategoryIndividualV1;
import com.hp.tpd.resources.index.uiview.v1.wrappers.tree.IndexTreeAggregatedWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.locale.ViewUtils;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.web.URIUtil;
import com.hp.tpd.share.web.wrappers.base.AtlasState;
import com.hp.tpd.share.web.wrappers.base.OverallState;
import com.hp.tpd.share.web.wrappers.util.WrapperUtil;
import com.tpd.inform.api.TPDApi;
import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.provisioning.TPDVolume;
import com.tpd.inform.data.rc.TPDRemoteCopyGroup;
import com.tpd.inform.datastore.TPDDataStore;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteCopyMapDataHandler extends TreesRestV1 implements MapViewDataHandler {
    private static final Logger logger = Logger.getLogger(RemoteCopyMapDataHandler.class);

    public RemoteCopyMapDataHandler() {
        super();
    }

    /**
     * childDepth is unboxed into getChildren's int parameter, so a null value throws
     * NullPointerException.
     */
    @Override
    public Response getTreeData(String sessionToken, String cookie, String acceptLanguages,
            UriInfo uriInfo, String resourceURI, Integer childDepth, Integer parentDepth, Integer childLimit)
            throws BaseException {
        IndexTreeAggregatedWrapperV1 treeAggregated = new IndexTreeAggregatedWrapperV1();
        String resourceUrl = URIUtil.buildServiceURI(uriInfo.getBaseUri(), resourceURI)
                .toString();
        Response response = null;
        JSONObject currentData = null;
        try {
            response = InbandRestRequestUtil.get(appendFields(resourceUrl), sessionToken, cookie,
                    acceptLanguages);
            // A non-OK root fetch ends the call with an error response before any tree work; the
            // JSON is parsed inside the try because the finally closes the response right after.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) { return buildErrorResponse(response); }
            currentData = InbandRestRequestUtil.parseJSONString(response);

        } finally {
            if (response != null) {
                response.close();
            }
        }

        addParents(sessionToken, cookie, acceptLanguages, parentDepth, currentData,
                treeAggregated);
        getChildren(uriInfo, sessionToken, cookie, acceptLanguages, childDepth, currentData,
                treeAggregated, null, null);
        treeAggregated.setRootUri(getProperty(currentData,
                "uri"));
        return super.okResponse(treeAggregated);
    }

    /**
     * Adds the node for currentData and, while childDepth is above zero, its children, recursing
     * with childDepth minus one. With 2, the root's children are fetched, each child fetches its
     * own, and those grandchildren are added without going further.
     */
    private void getChildren(UriInfo uriInfo, String sessionToken, String cookie,
            String acceptLanguages, int childDepth, JSONObject currentData,
            IndexTreeAggregatedWrapperV1 treeAggregated, String parentCategory, String parentUri)
            throws BaseException {
        String currentCategory = getCategory(currentData);

        boolean isRCVolumePair = false;

        // A remote copy volume takes its status from the data-store volume found by system WWN and
        // name, then is filed as a virtual volume. If the lookup or the state mapping fails, the
        // error is logged and the node keeps its data without a status.
        if ("rc-volumes".equals(currentCategory)) {
            String vvName = getProperty(currentData, "name");
            String arrUid = getProperty(currentData, "systemWWN");
            TPDVolume vol = TPDDataStore.getInstance().getByName(TPDVolume.class, arrUid, vvName);
            AtlasState vvState = AtlasState.UNKNOWN;
            try {
                vvState = WrapperUtil.getAtlasStatus(OverallState.getState(vol.getOverallState()));
                currentData.put("status", vvState.toString());
            } catch (Exception ex) {
                logger.error("Failed to set src volume status", ex);

            }
            currentCategory = "virtual-volumes";
            isRCVolumePair = true;
        }

        String currentUri = getUri(currentData);
        TreeCategoryIndividualV1 individualCategory = makeIndividualCategory(currentData);
        if (currentCategory != null) {
            treeAggregated.addCategory(currentCategory, individualCategory);
        }

        // If the child level of the category is specified to be zero, then 
        // it means that we do not have to add the children info. So, we just return.
        if (childDepth == 0) { return; }

        // Pair expansion uses childDepth only for the zero check above: each backup volume's nodes
        // are added once, and nothing below the target system is fetched.
        if (isRCVolumePair) {

            try {
                // Each backup volume UID yields three nodes under localized labels. The first is
                // the target volume, linked as a child of this volume and built from its own and
                // the group's data. The second is the group, built with the target system's data,
                // and the third is the target system. Any exception, including a missing key,
                // volume or group, is logged and ends the loop, keeping nodes already added for
                // earlier UIDs.
                JSONArray arr = currentData.getJSONArray("backupVolumeUids");
                for (int i = 0; i < arr.length(); i++) {
					String tgtVolLabel = ViewUtils.localizedString("Tree.RcMapView.TARGET_VOLUMES", "Target Volumes");
					String tgtGrpLabel = ViewUtils.localizedString("Tree.RcMapView.TARGET_GROUPS", "Target Groups");
					String tgtSysLabel = ViewUtils.localizedString("Tree.RcMapView.TARGET_SYSTEMS", "Target Systems");
                    String uid = (String) arr.get(i);
                    TPDVolume vv = TPDDataStore.getInstance().get(uid);

                    TPDStorageArray storageArray = TPDApi.getStorageArrayByUID(vv.getArrayUID());
                    String grpName = vv.getRemoteCopyGroup();
                    ArrayList<String> grpNames = new ArrayList<String>();
                    grpNames.add(grpName);
                    // The group is looked up by the name recorded on the target volume, within
                    // that volume's own array, and the first element of the result is used.
                    List<?> grpObjs = TPDApi.getInstance().getRemoteCopyManager().getRemoteCopyGroups(storageArray, grpNames);
                    TPDRemoteCopyGroup tgtGroup = (TPDRemoteCopyGroup) grpObjs.get(0);
                    String tgtVVUri = HypermediaUtil.getLinkRelation("provisioning",
                            "volumeviewservice", "volume", "",
                            uriInfo, vv.getArrayUID(), vv.getUID());
                    JSONObject tgtVvJsonData = getJson(sessionToken, cookie,
                            acceptLanguages, appendFields(tgtVVUri));
                    tgtVvJsonData.put("category", tgtVolLabel);
                    tgtVvJsonData.put("mapNodeDescription", "");
                    individualCategory.addChildURI(getCategory(tgtVvJsonData), getUri(tgtVvJsonData));

                    // The group node is built locally rather than fetched: its uri is the group
                    // UID, and its status falls back to UNKNOWN when the state cannot be mapped.
                    JSONObject grpJsonData = new JSONObject();
                    grpJsonData.put("mapname", grpName);
                    AtlasState tgtGrpState;
                    try {
                        tgtGrpState = WrapperUtil.getAtlasStatus(OverallState.getState(tgtGroup.getOverallState()));    
                    }
                    catch (RuntimeException ex) {
                        tgtGrpState = AtlasState.UNKNOWN;
                    }
                    grpJsonData.put("status", tgtGrpState);
                    grpJsonData.put("category", tgtGrpLabel);
                    grpJsonData.put("uri", tgtGroup.getUID());

                    String targetUri = HypermediaUtil.getLinkRelation(
                            "system",
                            "systemviewservice",
                            "system", "", uriInfo,
                            storageArray.getUID());
                    JSONObject targetSysJsonData = getJson(sessionToken, cookie,
                            acceptLanguages, appendFields(targetUri));
                    targetSysJsonData.put("category", tgtSysLabel);
                    TreeCategoryIndividualV1 targetVvCategory = makeIndividualCategory(
                            tgtVvJsonData, grpJsonData);
                    treeAggregated.addCategory(tgtVolLabel, targetVvCategory);

                    TreeCategoryIndividualV1 targetGrpCategory = makeIndividualCategory(
                            grpJsonData, targetSysJsonData);
                    treeAggregated.addCategory(tgtGrpLabel, targetGrpCategory);

                    TreeCategoryIndividualV1 targetSysCategory = makeIndividualCategory(targetSysJsonData);
                    treeAggregated.addCategory(tgtSysLabel, targetSysCategory);
                }

            }
            catch (Exception ex) {
                logger.error("Failed to load RC mapview data", ex);
            }
        } else {
            // Categories with no registered child RELs are leaves. A negative childDepth never
            // equals zero, so the walk then stops only at such leaves or where links are absent.
            List<String> childrenRELs = PluginInfo.getChildrenRELs(currentCategory);
            if (childrenRELs == null || childrenRELs.isEmpty()) {
                //stop traversing if no more child RELs 
                return;
            }
            for (String childrenREL : childrenRELs) {
                JSONObject childrenLink = findLink(childrenREL, currentData);
                if (childrenLink == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("REL=" + childrenREL + " not found in: "
                                + currentData.toString());
                    }
                    continue;
                }
                String method = getProperty(childrenLink, "method");
                // Only links whose method is GET are followed; others add nothing.
                if (method.equals("GET")) {
                    String childrenCollURL = getProperty(childrenLink,
                            "href");
                    String fields = appendFields(childrenCollURL);
                    // Members of a remote copy group are also asked for backupVolumeUids, the
                    // array the pair branch reads when a child is a remote copy volume.
                    if ("rc-groups".equals(currentCategory)) {
                        fields += ",backupVolumeUids";
                    }
                    JSONObject childrenData = getJson(sessionToken, cookie, acceptLanguages,
                            fields);
                    // A collection without members fails the whole request with a 500, whereas a
                    // missing link is only logged.
                    if (!childrenData.has("members")) {
                        logger.error("REL=" + childrenREL
                                + " returned data with no 'members' property: "
                                + childrenData.toString());
                        throw new BaseException("REL=" + childrenREL
                                + " returned data with no 'members' property",
                                Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                    }
                    JSONArray members = getArray(childrenData,
                            "members");
                    if (members == null) {
                        continue;
                    }

                    // The first member's category is used for every member; it stays null for an
                    // empty collection and is still passed as the key for the collection URI.
                    String childCategory = null;
                    for (int i = 0; i < members.length(); i++) {
                        JSONObject childData = getObject(members, i);
                        if (childCategory == null) {
                            childCategory = getCategory(childData);
                        }
                        individualCategory.addChildURI(childCategory, getUri(childData));
                        // Depth-first: each member's whole subtree is added before the next member
                        // is visited.
                        getChildren(uriInfo, sessionToken, cookie, acceptLanguages, childDepth - 1,
                                childData, treeAggregated, currentCategory, currentUri);
                    }
                    individualCategory.setChildrenCollectionURI(childCategory,
                            makeUri(childrenCollURL));

                }
            }
        }
    }
}
