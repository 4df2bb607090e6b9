/*
 * Counts many resources of one category under a single node. addContainedURI reports whether a URI
 * is new, which lets a caller count each resource once before it increments the total and the
 * counter for its status. The node's URI is derived from the collection URIs, not stored.
 */
package com.hp.tpd.resources.index.uiview.v1.model.tree;

import com.hp.tpd.resources.index.uiview.v1.wrappers.tree.TreeLinksAssociationWrapperV1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A node that stands for many resources of one category: the collections they came from, how many
 * there are by status, and the association from their parent.
 */
public abstract class TreeCategoryTotalV1 extends TreeCategoryV1 {
    /**
     * Not final: setURI replaces the list with the caller's own, so later changes to that list
     * show in getURI and getURIs.
     */
    private List<String> uris = new ArrayList<>();
    private final Set<String> containedURIs = new HashSet<>();
    /**
     * The counters start at zero and only ever go up; nothing here keeps the four status counts
     * summing to total.
     */
    private int total;
    private int ok;
    private int warning;
    private int critical;
    private int unknown;
    private TreeLinksAssociationWrapperV1 association;

    /**
     * The collection URIs joined by commas, so totals of different collections differ.
     */
    @Override
    public String getURI() {
        // For example, the list [/a, /b] gives "/a,/b".
        return String.join(",", uris);
    }

    public List<String> getURIs() {
        return uris;
    }

    public void setURI(List<String> uris) {
        this.uris = uris;
    }

    /**
     * False when the URI was already contained.
     */
    public boolean addContainedURI(String uri) {
        return containedURIs.add(uri);
    }

    public int getTotal() {
        return total;
    }

    public int getOk() {
        return ok;
    }

    public int getWarning() {
        return warning;
    }

    public int getCritical() {
        return critical;
    }

    public int getUnknown() {
        return unknown;
    }

    public void incrementTotal() {
        total++;
    }

    public void incrementOK() {
        ok++;
    }

    public void incrementWarning() {
        warning++;
    }

    public void incrementCritical() {
        critical++;
    }

    public void incrementUnknown() {
        unknown++;
    }

    public TreeLinksAssociationWrapperV1 getAssociation() {
        return association;
    }

    public void setAssociation(TreeLinksAssociationWrapperV1 association) {
        this.association = association;
    }
}
