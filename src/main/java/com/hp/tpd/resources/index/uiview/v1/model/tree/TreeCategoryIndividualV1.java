/*
 * Holds what a one-resource node adds to the child and parent links its base class keeps;
 * getFirstParentURI reads those inherited parent links.
 */
package com.hp.tpd.resources.index.uiview.v1.model.tree;

import com.hp.tpd.share.web.AssociationNames;

/**
 * A node for one resource: its URI, name, status and, under a parent that has one, the
 * association that leads from that parent to it.
 */
public abstract class TreeCategoryIndividualV1 extends TreeCategoryV1 {
    private String uri;
    private String name;
    private String status;
    private AssociationNames associationName;

    @Override
    public String getURI() {
        // Answers the base class's abstract URI from the stored field, so it is null until setURI
        // is called.
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public AssociationNames getAssociationName() {
        return associationName;
    }

    public void setAssociationName(AssociationNames associationName) {
        this.associationName = associationName;
    }

    /**
     * The first parent URI added, or null when there is none.
     */
    public String getFirstParentURI() {
        // The parent set keeps insertion order, so this is the earliest URI added; a node with
        // several parents still answers only that one.
        return getParentURIs().isEmpty() ? null : getParentURIs().iterator().next();
    }
}
