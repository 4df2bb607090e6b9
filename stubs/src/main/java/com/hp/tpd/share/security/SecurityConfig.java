/*
 * Stand-in for the management server's security settings: the local administrator of the
 * stand-in data.
 */
package com.hp.tpd.share.security;

import java.util.Map;

import standin.StandInData;

public class SecurityConfig {

    public static String getLocalAdminName() {
        Map<String, Object> admin = StandInData.get().firstUser("localAdmin");
        return (admin == null) ? null : (String) admin.get("name");
    }

    public static String getLocalAdminPassword(String name) {
        Map<String, Object> user = StandInData.get().user(name);
        return (user == null) ? null : (String) user.get("password");
    }
}
