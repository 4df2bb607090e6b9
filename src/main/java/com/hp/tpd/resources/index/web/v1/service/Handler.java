package com.hp.tpd.resources.index.web.v1.service;

import com.hp.tpd.foundation.web.util.InbandRestRequestUtil;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.web.wrappers.base.StringValue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Handler {
    private String scheme = "https";
    /**
     * A port of zero or below is left out of the URL, so the scheme's default port applies.
     */
    private int port = -1;
    private String hostName = "localhost";

    private String cookie;

    public abstract JSONObject process(String associationType, JSONObject json, String applyParams,
        String token, String acceptLanguages)
            throws JSONException, BaseException, ClassNotFoundException;

    public void init(String scheme, int port, String hostname, String cookie) {
        this.scheme = scheme;
        this.port = port;
        this.hostName = hostname;
        this.cookie = cookie;
    }

    /**
     * Same as the three-argument form, but sends null for the Accept-Language value.
     */
    public JSONObject grabResults(String applyParams, String token)
            throws BaseException
    {
        String url = this.scheme + "://" + this.hostName;
        if (this.port > 0) {
            url += ":" + this.port;
        }
        url += "/rest/index/resources";
        // applyParams is appended verbatim, so any leading separator and encoding must already be
        // in it.
        url += applyParams;

        Response response = InbandRestRequestUtil.get(url, token, cookie, null);
        return InbandRestRequestUtil.parseJSONString(response);
    }

    public JSONObject grabDomainResults(String systemWWN, String domainName, String applyParams, String token)
            throws BaseException
    {
        String url = this.scheme + "://" + this.hostName;
        if (this.port > 0) {
            url += ":" + this.port;
        }
        // Both values are encoded as path segments, e.g. domain a b gives .../domains/a%20b/hosts.
        url += "/provisioning/REST/hostviewservice/systems/" + encodePathSegment(systemWWN)
            + "/domains/" + encodePathSegment(domainName) + "/hosts";
        url += applyParams;

        Response response = InbandRestRequestUtil.get(url, token, cookie, null);
        return InbandRestRequestUtil.parseJSONString(response);
    }

    public JSONObject grabResults(String applyParams, String token, String acceptLanguages)
            throws BaseException
    {
        String url = this.scheme + "://" + this.hostName;
        if (this.port > 0) {
            url += ":" + this.port;
        }
        url += "/rest/index/resources";
        url += applyParams;

        Response response = InbandRestRequestUtil.get(url, token, cookie, acceptLanguages);
        return InbandRestRequestUtil.parseJSONString(response);
    }

    /**
     * A text value for a query parameter: in single quotes, with any inside doubled, URL-encoded.
     */
    static String quote(String value) {
        // Quotes are doubled before encoding so the added quote is encoded too: it's becomes
        // 'it%27%27s'.
        return "'" + URLEncoder.encode(value.replace("'", "''"), StandardCharsets.UTF_8) + "'";
    }

    private static String encodePathSegment(String segment) {
        try {
            // URLEncoder writes a space as + and a literal + as %2B, so replacing + afterwards
            // turns only spaces into %20, as a path needs.
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    public String grabListUid(String body) throws BaseException {
        String url = this.scheme + "://" + this.hostName;
        if (this.port > 0) {
            url += ":" + this.port;
        }
        url += "/foundation/REST/listservice/lists";

        Response response = InbandRestRequestUtil.post(url, null, body);
        StringValue uid = null;
        // An entity that is already a StringValue is used as it is; otherwise readEntity converts
        // it.
        if (response.getEntity() != null && StringValue.class.isAssignableFrom(response.getEntity().getClass())) {
        	uid = (StringValue) response.getEntity();
        } else {
        	uid = response.readEntity(StringValue.class);
        }
        
        if (uid != null && uid.getValue() != null) {
            return uid.getValue();
        }

        // An absent uid yields an empty string rather than null, so the caller still appends
        // listUID= with no value.
        return "";
    }
}
