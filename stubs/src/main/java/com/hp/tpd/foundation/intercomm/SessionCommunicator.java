/*
 * Stand-in for the management server's session service client: reads the stand-in session store
 * that the stand-in session service fills.
 */
package com.hp.tpd.foundation.intercomm;

import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;
import com.hp.tpd.share.BaseException;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import standin.StandInData;

public class SessionCommunicator {

    /**
     * A missing or unknown token is a 401.
     */
    public static void checkSessionToken(String sessionToken) throws BaseException {
        user(sessionToken);
    }

    private static Map<String, Object> user(String sessionToken) throws BaseException {
        Map<String, Object> user = StandInData.get().sessionUser(sessionToken);
        if (user == null) {
            throw new BaseException("Invalid session token", Response.Status.UNAUTHORIZED.getStatusCode());
        }
        return user;
    }

    public static SessionContextV1 getSessionContext(URI uri, String sessionToken) throws BaseException {
        Map<String, Object> user = user(sessionToken);
        return new SessionContextV1(Boolean.TRUE.equals(user.get("localAdmin")),
                new LinkedHashSet<>(StandInData.domains(user).keySet()));
    }

    /**
     * The domains the user may see, by storage system WWN.
     */
    public static Map<String, Set<String>> getAccessibleDomains(URI uri, String sessionToken) throws BaseException {
        Map<String, Set<String>> domains = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : StandInData.domains(user(sessionToken)).entrySet()) {
            domains.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
        }
        return domains;
    }

    public static String getSessionUserName(URI uri, String sessionToken) throws BaseException {
        return (String) user(sessionToken).get("name");
    }

    private static String internalToken;

    /**
     * One session of the server's internal administrator, opened again if it is gone.
     */
    public static synchronized String getInternalLocalAdminSessiontoken() {
        if (StandInData.get().sessionUser(internalToken) == null) {
            internalToken = StandInData.get().openSession(StandInData.get().firstUser("internal"));
        }
        return internalToken;
    }
}
