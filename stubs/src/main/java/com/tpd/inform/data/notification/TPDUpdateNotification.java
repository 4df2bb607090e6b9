/*
 * Stand-in for the storage-system API's change notification.
 */
package com.tpd.inform.data.notification;

public class TPDUpdateNotification {
    private final TPDNotificationType type;

    public TPDUpdateNotification(TPDNotificationType type) {
        this.type = type;
    }

    public TPDNotificationType getType() {
        return type;
    }
}
