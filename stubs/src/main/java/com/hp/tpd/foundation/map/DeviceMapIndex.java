/*
 * Stand-in for the management server's map index of a resource: its origin, the map's entries by
 * category with their order, and the child URIs of each parent.
 */
package com.hp.tpd.foundation.map;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceMapIndex {
    private String originURI;
    private List<String> categoriesOrder;
    private Map<String, LinkedHashSet<DeviceMapEntry>> category2Entries;
    private Map<String, Set<String>> parent2ChildURIs;

    public String getOriginURI() {
        return originURI;
    }

    public void setOriginURI(String originURI) {
        this.originURI = originURI;
    }

    public List<String> getCategoriesOrder() {
        return categoriesOrder;
    }

    public void setCategoriesOrder(List<String> categoriesOrder) {
        this.categoriesOrder = categoriesOrder;
    }

    public Map<String, LinkedHashSet<DeviceMapEntry>> getCategory2Entries() {
        return category2Entries;
    }

    public void setCategory2Entries(Map<String, LinkedHashSet<DeviceMapEntry>> category2Entries) {
        this.category2Entries = category2Entries;
    }

    public Map<String, Set<String>> getParent2ChildURIs() {
        return parent2ChildURIs;
    }

    public void setParent2ChildURIs(Map<String, Set<String>> parent2ChildURIs) {
        this.parent2ChildURIs = parent2ChildURIs;
    }
}
