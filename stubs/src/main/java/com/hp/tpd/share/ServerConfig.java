/*
 * Stand-in for the management server's configuration: every setting is a Java system property
 * (-Dname=value), read on each call.
 */
package com.hp.tpd.share;

public class ServerConfig {

    public static String getValue(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public static int getValueAsInteger(String name, int defaultValue) {
        String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The value is kept within min and max; a null max is no upper bound.
     */
    public static int getValueAsInteger(String name, int defaultValue, int min, Integer max) {
        int value = Math.max(min, getValueAsInteger(name, defaultValue));
        return (max == null) ? value : Math.min(max, value);
    }

    public static int getPort() {
        return getValueAsInteger("server.port", 8080);
    }

    public static String getUrlBase() {
        return getValue("url.base", "http://localhost:" + getPort());
    }

    public static String getDataDirectory() {
        return getValue("data.directory", "target/data");
    }

    public static boolean isUseNewMapBuilder() {
        return Boolean.parseBoolean(getValue("use.new.map.builder", "false"));
    }
}
