/*
 * Filters index resources by uid, using values pulled from the association's JSON with a JsonPath
 * expression. The values are gathered into one list. Up to MAX_SIZE of them become an OR of uid
 * clauses in the query parameter; a larger set is posted as a list through grabListUid and
 * referenced by listUID. In both cases the request goes out through Handler.grabResults.
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.logger.Logger;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;

import net.minidev.json.JSONArray;

import org.apache.commons.lang.RandomStringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ListResourceUidMatcher extends Handler {
    private final String fieldToMatch;
    /**
     * A random 42-character value created once per class load; it stands in when nothing is found,
     * so the filter still has a uid to test.
     */
    private static final String defaultValue = RandomStringUtils.randomAlphanumeric(42);
    private static final Logger logger = Logger.getLogger(ListResourceUidMatcher.class);
    /**
     * Upper bound on how many uids are written inline into the query before the list service is
     * used.
     */
    private final int MAX_SIZE = 95;

    ListResourceUidMatcher(String fieldToMatch) {
        this.fieldToMatch = fieldToMatch;
    }

    @Override
    public JSONObject process(String associationType, JSONObject json, String applyParams, String token,
        String acceptLanguages)
            throws JSONException, BaseException
    {
        JSONArray fieldValues = new JSONArray();

        Object fieldValue = null;
        try {
            fieldValue = JsonPath.read(json.toString(), fieldToMatch);
        } catch (InvalidPathException e) {
            logger.warn(5, "Property " + fieldToMatch + " was not matched for " + associationType + " association");
        }
        // A null result and an empty array both fall back to the default value.
        if (fieldValue == null || fieldValue.toString().equals("[]")) {
            fieldValues.add(defaultValue);
        } else if (fieldValue instanceof JSONArray) {
            // A matched array contributes each of its elements as a separate uid.
            fieldValues.addAll((JSONArray) fieldValue);
        } else {
            fieldValues.add(fieldValue);
        }

        applyParams = ResourceAssociationsV1.remove(applyParams, "parentUri");
        applyParams = ResourceAssociationsV1.remove(applyParams, "hasARelationship");

        if (fieldValues.size() <= MAX_SIZE) {
            String query = "";
            for (Object s : fieldValues) {
                query += "uid:'" + s + "' OR ";
            }

            // Cuts the trailing " OR " (four characters), so values a and b give uid:'a' OR
            // uid:'b'.
            query = query.substring(0, query.length() - 4);

            // An existing query parameter gets the uid filter ANDed in; otherwise one is added.
            String parameter = ResourceAssociationsV1.getParameter(applyParams, "query");
            if (parameter != null) {
                parameter = parameter.replaceAll("%22", "");
                parameter = "\"" + parameter + " AND " + query + "\"";
                applyParams = ResourceAssociationsV1.replace(applyParams, "query", parameter);
            } else {
                applyParams += ("&query=\"" + query + "\"");
            }
        } else {
            // too many values for a query: register them as a list and filter by its uid
            String body = "{\"members\":" + fieldValues + "}";
            // The members body is the JSON array text, e.g. {"members":["a","b"]}.
            String listUid = this.grabListUid(body);
            applyParams += ("&listUID=" + listUid);
        }
        return this.grabResults(applyParams, token, acceptLanguages);
    }
}
