/*
 * Gives a one-resource node the fixed type marker and an attributes object; setDescription writes
 * into that object rather than into a field of the node.
 */
package com.hp.tpd.resources.index.uiview.v1.wrappers.tree;

import com.hp.tpd.resources.index.uiview.v1.model.tree.TreeCategoryIndividualV1;

/**
 * A one-resource node as a client reads it; its description is the model text of its attributes.
 */
public class TreeCategoryIndividualWrapperV1 extends TreeCategoryIndividualV1 {
    /**
     * Final and created with the node, so getAttributes never answers null.
     */
    private final Attributes attributes = new Attributes();

    public static class Attributes {
        private String model;

        public String getModel() {
            return model;
        }
    }

    public String getType() {
        return "individual";
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public void setDescription(String description) {
        attributes.model = description;
    }
}
