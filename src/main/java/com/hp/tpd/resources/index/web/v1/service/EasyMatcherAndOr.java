/*
 * Builds an index search query from JSON values and field names joined by connectors the caller
 * supplies, plus optional fixed field/value clauses, and fetches the matches through
 * Handler.grabResults. The first loop reads its values from the incoming JSON; the second takes
 * literal values given to the constructor. Both quote non-integer text with Handler.quote. After
 * parentUri and hasARelationship are stripped, the query is ANDed into any existing query
 * parameter or appended as a new one.
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.hp.tpd.share.BaseException;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EasyMatcherAndOr extends Handler {
    /**
     * Flat triples: the JSON key to read, the index field name, and connector text appended after
     * that clause as written.
     */
    private final String[] fieldsToMatch;
    /**
     * Flat triples of field name, literal value and connector; empty when the one-argument
     * constructor is used.
     */
    private final String[] valuesToMatch;

    EasyMatcherAndOr(String[] fieldsToMatch) {
        this.fieldsToMatch = fieldsToMatch;
        this.valuesToMatch = ArrayUtils.EMPTY_STRING_ARRAY;
    }

    EasyMatcherAndOr(String[] fieldsToMatch, String[] valuesToMatch) {
        this.fieldsToMatch = fieldsToMatch;
        this.valuesToMatch = valuesToMatch;
    }

    @Override
    public JSONObject process(String associationType, JSONObject json, String applyParams, String token, String acceptLanguages)
            throws JSONException, BaseException
    {
        String query = "";
        for (int i = 0; i < fieldsToMatch.length; i += 3) {
            String fieldValue = json.getString(fieldsToMatch[i]);
            String fieldName = fieldsToMatch[i + 1];
            try {
                Integer.parseInt(fieldValue);
            } catch (NumberFormatException e) {
                fieldValue = quote(fieldValue);
            }
            query += fieldName + ":" + fieldValue;
            if (i < fieldsToMatch.length - 2) {
                query += fieldsToMatch[i + 2];
            }
        }
        //If the query is filled add " AND " to delimit it from the data fields
        if (query.length() > 0 && valuesToMatch.length > 0) {
            query += " AND ";
        }
        // Example: a triple with state and 1 adds state:1, while state and normal adds
        // state:'normal'.
        for (int i = 0; i < valuesToMatch.length; i += 3) {
            String fieldName = valuesToMatch[i];
            String fieldValue = valuesToMatch[i + 1];
            try {
                Integer.parseInt(fieldValue);
            } catch (NumberFormatException e) {
                fieldValue = quote(fieldValue);
            }
            query += fieldName + ":" + fieldValue;
            if (i < valuesToMatch.length - 2) {
                query += valuesToMatch[i + 2];
            }
        }
        applyParams = ResourceAssociationsV1.remove(applyParams, "parentUri");
        applyParams = ResourceAssociationsV1.remove(applyParams, "hasARelationship");
        if (applyParams.toLowerCase().contains("query")) {
            String parameter = ResourceAssociationsV1.getParameter(applyParams, "query");
            if (parameter != null) {
                parameter = parameter.replaceAll("%22", "");
                // The existing query loses its encoded double quotes (%22) and is rewrapped in
                // plain quotes with this query ANDed on, so %22a:1%22 with b:2 becomes "a:1 AND
                // b:2".
                parameter = "\"" + parameter + " AND " + query + "\"";
                applyParams = ResourceAssociationsV1.replace(applyParams, "query", parameter);
                return this.grabResults(applyParams, token, acceptLanguages);
            }
        }
        // With no query parameter, the built query is added as &query="..." after the remaining
        // parameters.
        return this.grabResults(applyParams + "&query=\"" + query + "\"", token, acceptLanguages);
    }
}
