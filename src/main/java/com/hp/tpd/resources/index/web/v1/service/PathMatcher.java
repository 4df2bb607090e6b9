/*
 * Builds an index query from pairs of JsonPath expression and field name, evaluated against the
 * association's JSON, and fetches the matches through Handler.grabResults. A path that yields a
 * collection becomes an OR of single-quoted clauses for that field; any other value becomes one
 * quoted clause. The groups for the pairs are joined with AND, then merged into an existing query
 * parameter or appended as a new one.
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.logger.Logger;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;

import java.util.Collection;

import org.apache.commons.lang.RandomStringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PathMatcher extends Handler {
    /**
     * Flat pairs: the JsonPath expression, then the index field name its values are matched
     * against.
     */
    private final String[] fieldsToMatch;
    /**
     * A random 42-character value, fixed per class load, that stands in for unmatched or empty
     * values so each pair still yields a clause.
     */
    private static final String defaultValue = RandomStringUtils.randomAlphanumeric(42);
    private static final Logger logger = Logger.getLogger(PathMatcher.class);

    PathMatcher(String[] fieldsToMatch) {
        this.fieldsToMatch = fieldsToMatch;
    }

    @Override
    public JSONObject process(String associationType, JSONObject json, String applyParams, String token, String acceptLanguages)
            throws JSONException, BaseException
    {
        String query = "";
        for (int i = 0; i < fieldsToMatch.length; i += 2) {
            Object fieldValue;
            try {
                fieldValue = JsonPath.read(json.toString(), fieldsToMatch[i]);
            } catch (InvalidPathException e) {
                // An invalid path is logged and replaced by the default value rather than failing
                // the request.
                fieldValue = defaultValue;
                logger.warn(5, "Property " + fieldsToMatch[i] + " was not matched for " + associationType + " association");
            }

            String fieldName = fieldsToMatch[i + 1];

            if (fieldValue instanceof Collection) {
                @SuppressWarnings("unchecked") Collection<String> value = (Collection<String>) fieldValue;

                // An empty collection gets the default value added, so the OR group is never
                // empty.
                if (value.isEmpty()) {
                    value.add(defaultValue);
                }

                for (String s : value) {
                    query += fieldName + ":'" + s + "' OR ";
                }

                // Example: values x and y for field uid give uid:'x' OR uid:'y' once the trailing
                // " OR " is cut.
                query = query.substring(0, query.length() - 4);
            } else {
                query += fieldName + ":'" + fieldValue + "'";
            }
            // The last pair starts at length - 2, so AND goes only between pairs.
            if (i < fieldsToMatch.length - 2) {
                query += " AND ";
            }
        }

        applyParams = ResourceAssociationsV1.remove(applyParams, "parentUri");
        applyParams = ResourceAssociationsV1.remove(applyParams, "hasARelationship");
        if (applyParams.toLowerCase().contains("query")) {
            String parameter = ResourceAssociationsV1.getParameter(applyParams, "query");
            if (parameter != null) {
                System.out.println(parameter);
                parameter = parameter.replaceAll("%22", "");
                parameter = "\"" + parameter + " AND " + query + "\"";
                applyParams = ResourceAssociationsV1.replace(applyParams, "query", parameter);
                return this.grabResults(applyParams, token, acceptLanguages);
            }
        }
        return this.grabResults(applyParams + "&query=\"" + query + "\"", token, acceptLanguages);
    }
}
