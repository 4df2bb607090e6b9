/*
 * Stand-in for the storage-system API's notification tracker: listeners by notification type,
 * told of each notification the stand-in view services fire when a resource changes.
 */
package com.tpd.inform.api.internal.tracker;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.tpd.inform.data.notification.TPDNotificationType;
import com.tpd.inform.data.notification.TPDUpdateNotification;

public class TPDNotificationTracker {
    private static final TPDNotificationTracker instance = new TPDNotificationTracker();

    private final SetMultimap<TPDNotificationType, TPDNotificationTrackerListener> listeners =
            Multimaps.synchronizedSetMultimap(HashMultimap.<TPDNotificationType, TPDNotificationTrackerListener>create());

    public static TPDNotificationTracker getInstance() {
        return instance;
    }

    public void addListener(TPDNotificationTrackerListener listener, TPDNotificationType type) {
        listeners.put(type, listener);
    }

    public void fire(TPDUpdateNotification update) {
        TPDNotificationTrackerListener[] toTell;
        synchronized (listeners) {
            toTell = listeners.get(update.getType()).toArray(new TPDNotificationTrackerListener[0]);
        }
        for (TPDNotificationTrackerListener listener : toTell) {
            listener.newUpdateNotification(update);
        }
    }
}
