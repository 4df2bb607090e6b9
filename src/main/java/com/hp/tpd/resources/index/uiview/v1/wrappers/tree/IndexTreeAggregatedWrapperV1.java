/*
 * Collects the nodes of a map tree by category. Nodes come in either as built nodes or as
 * map-index entries turned into one-resource nodes, and they go out under categories as a
 * category-to-nodes map. Categories keep the order of their first node, and nodes keep the order
 * they were added. The live list for one category and removeCategory let callers reshape the tree
 * in place. The root URI and the parent-to-children map are only held as set.
 */
package com.hp.tpd.resources.index.uiview.v1.wrappers.tree;

import com.google.common.collect.LinkedListMultimap;
import com.hp.tpd.foundation.map.DeviceMapEntry;
import com.hp.tpd.resources.index.uiview.v1.model.tree.TreeCategoryV1;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A map tree: its nodes by category, in the order the categories were first added, the URI of its
 * root, and, from a map index, the child URIs of each parent.
 */
public class IndexTreeAggregatedWrapperV1 {
    /**
     * Duplicates are kept, so a node added twice appears twice in its category.
     */
    private final LinkedListMultimap<String, TreeCategoryV1> categories = LinkedListMultimap.create();
    private String rootUri;
    /**
     * Kept as passed, not copied, and null until set.
     */
    private Map<String, Set<String>> parent2childrenURIs;

    public void addCategory(String category, TreeCategoryV1 node) {
        categories.put(category, node);
    }

    public void addCategory(String category, List<TreeCategoryV1> nodes) {
        categories.putAll(category, nodes);
    }

    /**
     * Adds a map-index entry as a one-resource node of its category.
     */
    public void addEntry(DeviceMapEntry entry) {
        TreeCategoryIndividualWrapperV1 node = new TreeCategoryIndividualWrapperV1();
        node.setName(entry.getName());
        node.setStatus(entry.getStatus());
        node.setURI(entry.getUri());
        node.setDescription(entry.getDescription());
        addCategory(entry.getCategory(), node);
    }

    /**
     * The live list of a category's nodes; changes to it change the tree.
     */
    public List<TreeCategoryV1> getTreeCategories(String category) {
        // For an absent category this is an empty list, and adding to it adds the category.
        return categories.get(category);
    }

    @JsonProperty("categories")
    public Map<String, Collection<TreeCategoryV1>> getTreeCategories() {
        return categories.asMap();
    }

    @JsonIgnore
    public LinkedListMultimap<String, TreeCategoryV1> getTreeCategoriesInternal() {
        return categories;
    }

    public boolean containsCategory(String category) {
        return categories.containsKey(category);
    }

    public List<TreeCategoryV1> removeCategory(String category) {
        // Returns the removed nodes, or an empty list when the category was absent.
        return categories.removeAll(category);
    }

    public String getRootUri() {
        return rootUri;
    }

    public void setRootUri(String rootUri) {
        this.rootUri = rootUri;
    }

    public Map<String, Set<String>> getParent2childrenURIs() {
        return parent2childrenURIs;
    }

    public void setParent2childrenURIs(Map<String, Set<String>> parent2childrenURIs) {
        this.parent2childrenURIs = parent2childrenURIs;
    }
}
