/*
 * Stand-in for the management server's per-request user preferences: the calling user's
 * preferences, set for the thread by ClientPreferencesSessionDataFilter.
 */
package com.hp.tpd.share.preferences;

import java.util.Collections;
import java.util.Map;

public class UserPreferences {
    private static final ThreadLocal<Map<String, String>> current = new ThreadLocal<>();

    public static void setCurrent(Map<String, String> preferences) {
        current.set(preferences);
    }

    public static void clearCurrent() {
        current.remove();
    }

    public static String getPreferenceValue(String name, String defaultValue) {
        Map<String, String> preferences = current.get();
        if (preferences == null) {
            preferences = Collections.emptyMap();
        }
        return preferences.getOrDefault(name, defaultValue);
    }
}
