/*
 * Stand-in for the ElasticSearch 1.x node builder (see README: the 1.x node cannot start on Java 9
 * or later). The node it builds is the search stand-in, standin.SearchServer.
 */
package org.elasticsearch.node;

import org.elasticsearch.common.settings.Settings;

public class NodeBuilder {
    private Settings settings;

    public static NodeBuilder nodeBuilder() {
        return new NodeBuilder();
    }

    /**
     * The stand-in node is always local to this process.
     */
    public NodeBuilder local(boolean local) {
        return this;
    }

    /**
     * The stand-in node reads no configuration files.
     */
    public NodeBuilder loadConfigSettings(boolean load) {
        return this;
    }

    public NodeBuilder settings(Settings settings) {
        this.settings = settings;
        return this;
    }

    public Node node() {
        // Unlike ElasticSearch's node(), which also starts the node, this needs start().
        return new Node(settings);
    }
}
