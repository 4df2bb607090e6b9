/*
 * Serves GET requests for a storage resource's performance data by forwarding them to a
 * performance endpoint and returning that endpoint's JSON with one extra field. The handler
 * returns no content when no category is given. Otherwise it may turn the resource URI into a UID,
 * asks ResourcePerformanceInfo for the target URI from the category, system WWN and UID, and
 * re-attaches the caller's remaining query parameters. It then fetches the target through
 * InbandRestRequestUtil and adds a "perfViewURI" field. Any failure on this path is logged and
 * rethrown wrapped in BaseException.
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.hp.tpd.foundation.registration.ResourcePerformanceInfo;
import com.hp.tpd.foundation.web.util.InbandRestRequestUtil;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.HttpHeaderUtil;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.logic.module.LogicModuleNotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

@Path("/index/resource/performanceview")
public class StorageResourcePerformanceRestV1 extends ServerResource {
    private static Logger logger = Logger.getLogger(StorageResourcePerformanceRestV1.class);
    private static String REQUEST_BASE_URI = "requestBaseUri";

    /**
     * Declares LogicModuleNotFoundException because the superclass constructor it calls can throw
     * it.
     */
    public StorageResourcePerformanceRestV1() throws LogicModuleNotFoundException {
        super();
    }

    /**
     * Forwards the session token, cookie and Accept-Language headers unchanged to each downstream
     * call; the API version header is accepted but not read.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    @Consumes(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public Response getStorageResourcePerformance(@HeaderParam("X-API-Version") String apiVersion,
            @HeaderParam("Authorization") String sessionToken, @HeaderParam("Cookie") String cookie,
            @HeaderParam("Accept-Language") String acceptLanguages, @Context UriInfo uriInfo,
            @QueryParam("category") String category, @QueryParam("resourceURI") String resourceURI,
            @QueryParam("systemWWN") String systemWWN) throws BaseException {
        // A null or empty category returns no content before any downstream call is made.
        if (category == null || category.isEmpty()) {
            return noContentResponse();
        }

        Response response = null;
        String resourceUID = null;

        try {
            // Without a resourceURI, resourceUID stays null and is passed as null when the
            // performance URI is built.
            if (resourceURI != null) {
                resourceUID =
                        ResourcesRestV1.getResourceUID(uriInfo, resourceURI, sessionToken, cookie, acceptLanguages);
            }

            String resourcePerfURI =
                    ResourcePerformanceInfo.getResourcePerformanceURI(category, uriInfo, systemWWN, resourceUID)
                            .toString();
            // Copies the incoming query parameters onto the target URI, apart from the two that
            // have already been used to build it.
            resourcePerfURI = buildQueryParams(uriInfo.getQueryParameters(), resourcePerfURI);
            Response performanceResponse =
                    InbandRestRequestUtil.get(resourcePerfURI, sessionToken, cookie, acceptLanguages);
            // On a non-OK status, the response returned by customError is the one parsed as JSON
            // below.
            if (performanceResponse.getStatus() != Status.OK.getStatusCode()) {
                performanceResponse = this.customError(performanceResponse);
            }

            JSONObject responseJsonObject = InbandRestRequestUtil.parseJSONString(performanceResponse);
            // The query is non-null here because a non-empty category must have arrived as a query
            // parameter; for example, "?category=cpu" gives
            // "/index/resource/performanceview?category=cpu".
            responseJsonObject.put("perfViewURI", uriInfo.getRequestUri().getPath() + "?"
                    + uriInfo.getRequestUri().getQuery());
            // Closed only after its body has been read into the JSON object.
            performanceResponse.close();
            // The anonymous subclass keeps the generic entity type available at runtime.
            GenericEntity<String> entity = new GenericEntity<String>(responseJsonObject.toString()) {
            };
            response = HttpHeaderUtil.addHeadersAndBuild(Response.ok(entity));
        } catch (Exception ex) {
            logger.error("Unable to get " + category + " category performance data for requested resource");
            throw new BaseException(ex);
        }

        if (response == null) {
            response = noContentResponse();
        }

        return response;
    }

    /**
     * Skips category and resourceURI, but forwards systemWWN and every other parameter, with names
     * and values URL-encoded. For example, interval=["a b"] and ids=["1","2"] give
     * "base?interval=a+b&ids=1,2&", though the order follows the map's key set.
     */
    private String buildQueryParams(MultivaluedMap<String, String> queryParametersMap, String resourcePerfURI) {

        StringBuilder uriWithQueryParams = new StringBuilder();

        if (resourcePerfURI != null) {
            uriWithQueryParams.append(resourcePerfURI).append("?");

            Set<String> queryParams = queryParametersMap.keySet();
            for (String queryParam : queryParams) {
                if (queryParam.equals("category") || queryParam.equals("resourceURI")) {
                    continue;
                }

                List<String> encodedValues = new ArrayList<String>();
                List<String> values = queryParametersMap.get(queryParam);
                if (values != null) {
                    for (String value : values) {
                        encodedValues.add(encodeQueryComponent(value));
                    }
                }
                // Values are encoded before they are joined, so a comma inside a value becomes %2C
                // and stays distinct from the separator.
                String queryParamValue = StringUtils.join(encodedValues, ",");
                uriWithQueryParams.append(encodeQueryComponent(queryParam)).append("=").append(queryParamValue)
                        .append("&");
            }
        }
        // A null base URI yields an empty string, and a non-null one keeps the "&" after its last
        // pair.
        return uriWithQueryParams.toString();
    }

    /**
     * Returns "" for null; URLEncoder form-encodes the value, so a space becomes "+".
     */
    private static String encodeQueryComponent(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this path is not reached in
            // practice.
            throw new IllegalStateException(e);
        }
    }

}
