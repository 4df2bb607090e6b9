/*
 * A plain holder with no checks: both fields are null until set, and a total node refers to one
 * through its association field.
 */
package com.hp.tpd.resources.index.uiview.v1.wrappers.tree;

import com.hp.tpd.share.web.AssociationNames;

/**
 * The association that leads from a parent node to the nodes of a total: a client lists them
 * through the associations resource with this name and parent URI.
 */
public class TreeLinksAssociationWrapperV1 {
    private AssociationNames name;
    /**
     * Held as given; nothing here checks that it names an existing node.
     */
    private String parentUri;

    public AssociationNames getName() {
        return name;
    }

    public void setName(AssociationNames name) {
        this.name = name;
    }

    public String getParentUri() {
        return parentUri;
    }

    public void setParentUri(String parentUri) {
        this.parentUri = parentUri;
    }
}
