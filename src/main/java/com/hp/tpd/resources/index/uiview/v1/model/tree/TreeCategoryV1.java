/*
 * Keeps the links every map-tree node shares: child URIs grouped by child category, the collection
 * URI each child category came from, and parent URIs, all in first-added order. For JSON, the
 * child URIs are written under childURIs as a category-to-URIs map, while the raw multimap and the
 * counts are left out.
 */
package com.hp.tpd.resources.index.uiview.v1.model.tree;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A node of a map tree: its child URIs by child category, the collection each child category was
 * read from, and its parent URIs. The child URIs are live, so callers may rewrite them in place.
 */
public abstract class TreeCategoryV1 {
    /**
     * A repeated category and URI pair is ignored, so each child appears at most once per
     * category.
     */
    private final SetMultimap<String, String> childURIs = LinkedHashMultimap.create();
    /**
     * Holds one collection URI per child category; setting it again for the same category
     * overwrites it.
     */
    private final Map<String, String> childrenCategory2collectionURI = new LinkedHashMap<>();
    private final Set<String> parentURIs = new LinkedHashSet<>();

    public abstract String getURI();

    @JsonIgnore
    public SetMultimap<String, String> getChildURIs() {
        return childURIs;
    }

    @JsonProperty("childURIs")
    public Map<String, Collection<String>> getChildURIsByCategory() {
        // A live view: it reflects later changes, and a category with no URIs left does not appear
        // in it.
        return childURIs.asMap();
    }

    /**
     * The number of child URIs of each child category.
     */
    @JsonIgnore
    public Map<String, Integer> getChildrenCount() {
        // For example, children disks:[a, b] and hosts:[c] give {disks=2, hosts=1}, in category
        // order.
        Map<String, Integer> count = new LinkedHashMap<>();
        for (String category : childURIs.keySet()) {
            count.put(category, childURIs.get(category).size());
        }
        return count;
    }

    @JsonProperty("childrenCollectionURIs")
    public Map<String, String> getChildrenCategory2collectionURI() {
        return childrenCategory2collectionURI;
    }

    public Set<String> getParentURIs() {
        return parentURIs;
    }

    public void addChildURI(String category, String uri) {
        childURIs.put(category, uri);
    }

    public void addAllChildURIs(SetMultimap<String, String> uris) {
        childURIs.putAll(uris);
    }

    public void setChildrenCollectionURI(String category, String uri) {
        childrenCategory2collectionURI.put(category, uri);
    }

    public void addParentURI(String uri) {
        parentURIs.add(uri);
    }

    public void addParentURIs(Set<String> uris) {
        parentURIs.addAll(uris);
    }
}
