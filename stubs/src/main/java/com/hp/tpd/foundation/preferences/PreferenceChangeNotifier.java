/*
 * Stand-in for the management server's preference change notifier: the stand-in preference
 * service tells it of each change, and it tells every listener that wants all changes.
 */
package com.hp.tpd.foundation.preferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PreferenceChangeNotifier {
    private static final List<PreferenceChangeListener> anyChangeListeners = new CopyOnWriteArrayList<>();

    public static void letMeKnowIfAnyPrefsChange(PreferenceChangeListener listener) {
        anyChangeListeners.add(listener);
    }

    public static void preferencesChanged() {
        for (PreferenceChangeListener listener : anyChangeListeners) {
            listener.preferencesChanged();
        }
    }
}
