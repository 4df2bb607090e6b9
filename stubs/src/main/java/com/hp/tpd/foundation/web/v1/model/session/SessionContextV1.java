/*
 * Stand-in for the management server's session context: whether the user is the local
 * administrator, and the storage systems the session can see.
 */
package com.hp.tpd.foundation.web.v1.model.session;

import java.util.Set;

public class SessionContextV1 {
    private final boolean localAdmin;
    private final Set<String> systems;

    public SessionContextV1(boolean localAdmin, Set<String> systems) {
        this.localAdmin = localAdmin;
        this.systems = systems;
    }

    public boolean isLocalAdmin() {
        return localAdmin;
    }

    public Set<String> getAvailableSystems() {
        return systems;
    }

    /**
     * Every available system is selected.
     */
    public Set<String> getSelectedSystems() {
        return systems;
    }
}
