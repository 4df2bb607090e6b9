/*
 * Turns a search engine's JSON answer into plain maps. populate reads hits.total, then takes each
 * entry of hits.hits, copies the hit's matchedFields into its _source document when present, and
 * converts that document to a Map. Calling populate again overwrites totalHits but appends to the
 * list.
 */
package com.hp.tpd.resources.index.uiview.v1.wrappers.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hits of a search-suggestions answer: their total, and each hit's indexed document with the
 * fields the search matched.
 */
public class EverythingSearchResultWrapperV1 {
    private static final ObjectMapper mapper = new ObjectMapper();

    private int totalHits;
    private final List<Map<String, Object>> hitsList = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public void populate(JSONObject json) throws JSONException {
        JSONObject hits = json.getJSONObject("hits");
        totalHits = hits.getInt("total");
        JSONArray hitArray = hits.getJSONArray("hits");
        for (int i = 0; i < hitArray.length(); i++) {
            JSONObject hit = hitArray.getJSONObject(i);
            JSONObject member = hit.getJSONObject("_source");
            // matchedFields sits beside _source in a hit, so it is moved into the document to
            // reach the client with the other fields; this changes the parsed input in place.
            if (hit.has("matchedFields")) {
                member.put("matchedFields", hit.get("matchedFields"));
            }
            try {
                // Writing the document as text and reading it back with Jackson turns it into
                // nested Java maps and lists.
                hitsList.add(mapper.readValue(member.toString(), Map.class));
            } catch (IOException e) {
                // Only the message is carried over, not the cause.
                throw new JSONException("Unreadable hit: " + e.getMessage());
            }
        }
    }

    public int getTotalHits() {
        return totalHits;
    }

    public List<Map<String, Object>> getHitsList() {
        return hitsList;
    }
}
