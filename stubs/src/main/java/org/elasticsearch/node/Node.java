/*
 * Stand-in for the ElasticSearch 1.x node (see README: the 1.x node cannot start on Java 9 or
 * later): start() serves the search stand-in on network.host:http.port, close() stops it.
 */
package org.elasticsearch.node;

import org.elasticsearch.common.settings.Settings;

import standin.SearchServer;

public class Node {
    private final Settings settings;
    private SearchServer server;

    Node(Settings settings) {
        this.settings = settings;
    }

    public Node start() {
        // http.port must be set, as one number; ElasticSearch defaults to 9200-9300.
        server = SearchServer.start(settings.get("network.host"), Integer.parseInt(settings.get("http.port")));
        return this;
    }

    public void close() {
        if (server != null) {
            server.stop();
        }
    }
}
