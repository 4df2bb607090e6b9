/*
 * Stand-in for the ElasticSearch 1.x node settings (see README: the 1.x node cannot start on
 * Java 9 or later): named values.
 */
package org.elasticsearch.common.settings;

import java.util.Map;

public class Settings {
    private final Map<String, String> values;

    Settings(Map<String, String> values) {
        this.values = values;
    }

    public String get(String name) {
        return values.get(name);
    }
}
