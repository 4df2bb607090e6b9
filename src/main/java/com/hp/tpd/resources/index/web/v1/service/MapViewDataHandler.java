package com.hp.tpd.resources.index.web.v1.service;

import com.hp.tpd.share.BaseException;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Interface class to be implemented by concrete classes for MapView data retrieval
 *
 */
public interface MapViewDataHandler {
    /**
     * Paging and depth arguments are boxed Integers, so callers may pass null for any of them.
     */
    public Response getTreeData(String category, String rootElement, String level, UriInfo uriInfo,
        String captchaID, Integer pageNumber, Integer pageSize, Integer depth) throws BaseException;
}
