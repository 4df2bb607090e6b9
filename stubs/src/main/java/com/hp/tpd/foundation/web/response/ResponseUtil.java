/*
 * Stand-in for the management server's response reader: a response body as text or, through
 * Jackson, as an object.
 */
package com.hp.tpd.foundation.web.response;

import com.hp.tpd.foundation.web.util.InbandRestRequestUtil;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.web.wrappers.util.WebUtil;

import java.io.IOException;

import javax.ws.rs.core.Response;

public class ResponseUtil {

    public static <T> T getObjectFromGet(Response response, Class<T> type) throws BaseException {
        String body = InbandRestRequestUtil.serializeToString(response);
        if (type == String.class) {
            return type.cast(body);
        }
        try {
            return WebUtil.initResolverObjectMapper().readValue(body, type);
        } catch (IOException e) {
            throw new BaseException("Cannot read a " + type.getSimpleName() + " from the response", e);
        }
    }

    public static <T> T getObject(Response response, Class<T> type, String sessionToken) throws BaseException {
        return getObjectFromGet(response, type);
    }
}
