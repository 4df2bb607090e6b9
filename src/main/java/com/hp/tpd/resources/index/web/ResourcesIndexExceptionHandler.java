/*
 * JAX-RS exception-mapper provider built on `BaseExceptionHandler`, passing it the label
 * "Resources Index".
 */
package com.hp.tpd.resources.index.web;

import com.hp.tpd.share.resteasy.handlers.BaseExceptionHandler;

import javax.ws.rs.ext.Provider;

@Provider
public class ResourcesIndexExceptionHandler extends BaseExceptionHandler
{
    public ResourcesIndexExceptionHandler()
    {
        super("Resources Index");
    }

}
