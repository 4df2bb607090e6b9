/*
 * Stand-in for the ElasticSearch 1.x settings builder (see README: the 1.x node cannot start on
 * Java 9 or later).
 */
package org.elasticsearch.common.settings;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImmutableSettings {

    public static Builder settingsBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, String> values = new LinkedHashMap<>();

        public Builder put(String name, String value) {
            values.put(name, value);
            return this;
        }

        public Builder put(String name, int value) {
            return put(name, String.valueOf(value));
        }

        public Settings build() {
            return new Settings(new LinkedHashMap<>(values));
        }
    }
}
