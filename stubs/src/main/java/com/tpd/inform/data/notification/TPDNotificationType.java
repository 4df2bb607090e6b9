/*
 * Stand-in for the storage-system API's notification types, those the code and the stand-in
 * data's categories name.
 */
package com.tpd.inform.data.notification;

public enum TPDNotificationType {
    SYSTEM, CPG, VOLUME, VOLUME_SET, HOST, HOST_SET, PORT, NODE, CAGE, DISK, DOMAIN, TASK, ALERT,
    CREDENTIAL, VLUN, FLASH_CACHE, AO, QOS, REMOTE_COPY
}
