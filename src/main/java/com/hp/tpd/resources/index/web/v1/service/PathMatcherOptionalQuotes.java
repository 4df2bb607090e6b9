/*
 * Builds an index query from triples of JsonPath expression, field name and quote text, evaluated
 * against the association's JSON, and fetches the matches through Handler.grabResults. Collection
 * values become an OR of clauses wrapped in the triple's quote text. A single value is wrapped in
 * double quotes only when the indexed field's getter returns String. That getter is found from the
 * category in applyParams, through SearchIndexDiscovery and JsonFieldsStore. The groups are joined
 * with AND and merged into any existing query parameter or appended as a new one.
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.json.util.JsonFieldsStore;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.search.SearchIndexDiscovery;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;

import java.lang.reflect.Method;
import java.util.Collection;

import org.apache.commons.lang.RandomStringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PathMatcherOptionalQuotes extends Handler {
    /**
     * Flat triples: the JsonPath expression, the index field name, and the text placed around each
     * value when the path yields a collection.
     */
    private final String[] fieldsToMatch;
    private static final String defaultValue = RandomStringUtils.randomAlphanumeric(42);
    private static final Logger logger = Logger.getLogger(PathMatcherOptionalQuotes.class);

    PathMatcherOptionalQuotes(String[] fieldsToMatch) {
        this.fieldsToMatch = fieldsToMatch;
    }

    @Override
    public JSONObject process(String associationType, JSONObject json, String applyParams, String token, String acceptLanguages)
            throws JSONException, BaseException, ClassNotFoundException
    {
        String query = "";
        for (int i = 0; i < fieldsToMatch.length; i += 3) {
            Object fieldValue;
            try {
                fieldValue = JsonPath.read(json.toString(), fieldsToMatch[i]);
            } catch (InvalidPathException e) {
                // An invalid path is logged and replaced by the random default, which then goes
                // through the same quoting as any single value.
                fieldValue = defaultValue;
                logger.warn(5, "Property " + fieldsToMatch[i] + " was not matched for " + associationType + " association");
            }

            String fieldName = fieldsToMatch[i + 1];
            String quotewith = fieldsToMatch[i + 2];

            //get the field associated to the category we search on to test
            //if it's a string for quotes
            boolean needsQuotes = needsQuotes(fieldName, applyParams);

            // Collection values use the triple's own quote text and ignore needsQuotes.
            if (fieldValue instanceof Collection) {
                @SuppressWarnings("unchecked") Collection<String> value = (Collection<String>) fieldValue;

                // An empty result gets the default added so the OR list is never empty.
                if (value.isEmpty()) {
                    value.add(defaultValue);
                }
                for (String s : value) {
                    // Example: values a and b for field name with quote text ' give name:'a' OR
                    // name:'b' after the trim below.
                    query += fieldName + ":" + quotewith + s + quotewith + " OR ";
                }

                query = query.substring(0, query.length() - 4);
            } else {
                // Example: a numeric field gives size:7, a String field gives name:"x".
                if (!needsQuotes) {
                    query += fieldName + ":" + fieldValue;
                } else {
                    query += fieldName + ":\"" + fieldValue + "\"";
                }
            }
            // The stride is 3, so AND is added only between triples.
            if (i < fieldsToMatch.length - 3) {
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

    /* test if field needs quotes in order to be found */
    private boolean needsQuotes(String fieldName, String applyParams) throws ClassNotFoundException {
        // The category parameter is read first, with _category as the fallback.
        String category = ResourceAssociationsV1.getParameter(applyParams, "category");
        if (category == null) {
            category = ResourceAssociationsV1.getParameter(applyParams, "_category");
        }

        // Resolves the category to its indexed resource type, then finds the annotated getter for
        // the field; that getter's return type decides the quoting.
        SearchIndexDiscovery.IndexedResource ir = SearchIndexDiscovery.INSTANCE.getIndexedResource(category);
        String returnType = ir.returnType;
        Method annotatedMethod = JsonFieldsStore.INSTANCE.getAnnotatedMethod(returnType, fieldName);
        Class<?> c = annotatedMethod.getReturnType();
        // Any return type other than String, such as a numeric one, leaves the value bare.
        if (c.equals(String.class)) {
            return true;
        }
        return false;
    }
}
