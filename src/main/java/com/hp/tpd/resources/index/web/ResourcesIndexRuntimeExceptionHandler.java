/*
 * JAX-RS runtime-exception mapper provider built on `BaseRuntimeExceptionHandler`, passing its
 * constructor the label "Resources Index".
 */
package com.hp.tpd.resources.index.web;

import com.hp.tpd.share.resteasy.handlers.BaseRuntimeExceptionHandler;

import javax.ws.rs.ext.Provider;

@Provider
public class ResourcesIndexRuntimeExceptionHandler extends BaseRuntimeExceptionHandler
{
    public ResourcesIndexRuntimeExceptionHandler()
    {
        super("Resources Index");
    }

}
