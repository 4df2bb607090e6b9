/*
 * Builds the JSON body that creates the search index. getSettingsJson puts the exact-term fields
 * first, then adds the analysed ones through addField, wraps them with the analysis settings and
 * has Jackson write the text; LinkedHashMaps keep that order in the output. addField merges
 * entries that share a base field into one property, so several analysers of one field become
 * sibling sub-fields.
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.hp.tpd.share.BaseException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

public class IndexSettingsAndMappings {
    // The fields the search filters on, and those only returned; each is indexed as one exact term.
    private static final List<String> EXACT_FIELDS =
            List.of("category", "type", "systemName", "domain", "url", "modified", "status");

    /**
     * Returns the body that creates the navlink index: its "auto" word-prefix analyser and the
     * mapping of type link, with a sub-field for each field.analyser entry of fieldsAndAnalyzers
     * (a ^boost on an entry is ignored).
     */
    public static String getSettingsJson(Set<String> fieldsAndAnalyzers) throws BaseException {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (String field : EXACT_FIELDS) {
            properties.put(field, map("type", "string", "index", "not_analyzed"));
        }
        properties.put("tags", map("type", "string"));
        // Added before the caller's entries, so name always gets the auto sub-field.
        addField(properties, "name.auto");
        for (String entry : fieldsAndAnalyzers) {
            // For example, "name.auto^3" becomes "name.auto" and merges into the property above;
            // "tags" has no dot and leaves the tags property as it is, because computeIfAbsent
            // keeps the existing entry.
            addField(properties, entry.split("\\^")[0]);
        }

        // The edge_ngram filter indexes the prefixes of each lowercased word, 1 to 20 characters
        // long, so "Volume" is stored as "v", "vo" and so on up to "volume".
        Map<String, Object> analysis = map(
                "filter", map("auto_prefixes", map("type", "edge_ngram", "min_gram", 1, "max_gram", 20)),
                "analyzer", map("auto", map("type", "custom", "tokenizer", "standard",
                        "filter", List.of("lowercase", "auto_prefixes"))));
        Map<String, Object> body = map(
                "settings", map("analysis", analysis),
                "mappings", map("link", map("properties", properties)));
        try {
            return new ObjectMapper().writeValueAsString(body);
        } catch (IOException e) {
            // The checked IOException from Jackson is wrapped, so callers handle only
            // BaseException.
            throw new BaseException(e);
        }
    }

    /**
     * Adds an analysed field, or for "field.analyser" also its sub-field of that name and
     * analyser; queries are analysed word by word, so the sub-field searches with "standard".
     */
    @SuppressWarnings("unchecked")
    private static void addField(Map<String, Object> properties, String field) {
        // The split is at the last dot, so "a.b.c" gives property "a.b" and analyser "c".
        int dot = field.lastIndexOf('.');
        String name = (dot < 0) ? field : field.substring(0, dot);
        Map<String, Object> property =
                (Map<String, Object>) properties.computeIfAbsent(name, key -> map("type", "string"));
        if (dot >= 0) {
            String analyzer = field.substring(dot + 1);
            Map<String, Object> subFields =
                    (Map<String, Object>) property.computeIfAbsent("fields", key -> new LinkedHashMap<>());
            subFields.put(analyzer, map("type", "string", "analyzer", analyzer, "search_analyzer", "standard"));
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments go in key and value pairs; an odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
