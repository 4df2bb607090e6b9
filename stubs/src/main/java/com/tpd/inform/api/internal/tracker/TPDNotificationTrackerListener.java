/*
 * Stand-in for the storage-system API's notification listener.
 */
package com.tpd.inform.api.internal.tracker;

import com.tpd.inform.data.notification.TPDUpdateNotification;

public interface TPDNotificationTrackerListener {
    void newUpdateNotification(TPDUpdateNotification update);
}
