package com.hp.tpd.resources.index.web.v1.service;

import com.hp.tpd.share.BaseException;

import org.json.JSONException;
import org.json.JSONObject;

public class EasyMatcher extends Handler {
    private final String[] fieldsToMatch;

    EasyMatcher(String[] fieldsToMatch) {
        this.fieldsToMatch = fieldsToMatch;
    }

    @Override
    public JSONObject process(String associationType, JSONObject json, String applyParams, String token, String acceptLanguages)
            throws JSONException, BaseException
    {
        String query = "";
        // fieldsToMatch holds pairs: the source JSON key, then the index field name. An odd length
        // makes the last pair read past the array.
        for (int i = 0; i < fieldsToMatch.length; i += 2) {
            String fieldValue = json.getString(fieldsToMatch[i]);
            String fieldName = fieldsToMatch[i + 1];
            // Values that parse as an int stay bare and others get single quotes, e.g. 7 gives
            // size:7 and abc gives name:'abc'. Quotes inside are doubled and the text is
            // URL-encoded, as it goes into a query parameter: O'Neil & Co gives 'O%27%27Neil+%26+Co'.
            try {
                Integer.parseInt(fieldValue);
            } catch (NumberFormatException e) {
                fieldValue = quote(fieldValue);
            }
            query += fieldName + ":" + fieldValue;
            if (i < fieldsToMatch.length - 2) {
                query += " AND ";
            }
        }
        applyParams = ResourceAssociationsV1.remove(applyParams, "parentUri");
        applyParams = ResourceAssociationsV1.remove(applyParams, "hasARelationship");
        // This is a case-insensitive substring test; if getParameter then finds no query
        // parameter, the new query is appended instead.
        if (applyParams.toLowerCase().contains("query")) {
            String parameter = ResourceAssociationsV1.getParameter(applyParams, "query");
            if (parameter != null) {
                // Encoded double quotes are removed so the combined expression sits inside a
                // single pair of quotes.
                parameter = parameter.replaceAll("%22", "");
                parameter = "\"" + parameter + " AND " + query + "\"";
                applyParams = ResourceAssociationsV1.replace(applyParams, "query", parameter);
                return this.grabResults(applyParams, token, acceptLanguages);
            }
        }
        return this.grabResults(applyParams + "&query=\"" + query + "\"", token, acceptLanguages);
    }
}
