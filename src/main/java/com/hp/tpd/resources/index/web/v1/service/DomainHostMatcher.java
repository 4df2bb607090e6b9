/*
 * Fetches the hosts of one domain on one system by reading name and systemWWN from the
 * association's JSON. It strips four parameters from applyParams and passes the rest to
 * Handler.grabDomainResults.
 */
package com.hp.tpd.resources.index.web.v1.service;

import com.hp.tpd.share.BaseException;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainHostMatcher extends Handler {

    @Override
    public JSONObject process(String associationType, JSONObject json, String applyParams, String token, String acceptLanguages)
            throws JSONException, BaseException
    {
        // getString throws JSONException when either key is absent, so both fields are required.
        String domainName = json.getString("name");
        String systemWWN = json.getString("systemWWN");

        // Only the parameters left after these four removals are appended to the hosts URL.
        applyParams = ResourceAssociationsV1.remove(applyParams, "parentUri");
        applyParams = ResourceAssociationsV1.remove(applyParams, "hasARelationship");
        applyParams = ResourceAssociationsV1.remove(applyParams, "name");
        applyParams = ResourceAssociationsV1.remove(applyParams, "query");

        return this.grabDomainResults(systemWWN, domainName, applyParams, token);
    }
}
