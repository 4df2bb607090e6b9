/*
 * Only adds the type marker "total", which stands against "individual" on one-resource nodes, so a
 * client can tell the two kinds apart.
 */
package com.hp.tpd.resources.index.uiview.v1.wrappers.tree;

import com.hp.tpd.resources.index.uiview.v1.model.tree.TreeCategoryTotalV1;

/**
 * A node for many resources as a client reads it.
 */
public class TreeCategoryTotalWrapperV1 extends TreeCategoryTotalV1 {

    public String getType() {
        return "total";
    }
}
