/*
 * Stand-in for the management server's session data filter: during a request, the caller's
 * preferences are what UserPreferences reads.
 */
package com.hp.tpd.foundation.web;

import com.hp.tpd.share.preferences.UserPreferences;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;

import standin.StandInData;

public class ClientPreferencesSessionDataFilter implements ContainerRequestFilter, ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext request) {
        Map<String, Object> user = StandInData.get().sessionUser(request.getHeaderString(HttpHeaders.AUTHORIZATION));
        UserPreferences.setCurrent((user == null) ? Collections.<String, String>emptyMap() : StandInData.get().preferences(user));
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        UserPreferences.clearCurrent();
    }
}
