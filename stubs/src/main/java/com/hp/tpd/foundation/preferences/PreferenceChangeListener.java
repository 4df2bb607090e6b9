/*
 * Stand-in for the management server's preference change listener.
 */
package com.hp.tpd.foundation.preferences;

public interface PreferenceChangeListener {
    /**
     * The user whose changes the listener wants; not asked of listeners that want every change.
     */
    String user();

    void preferencesChanged();
}
