/*
 * JAX-RS provider that uses the inherited `LoggingFilter` behaviour unchanged.
 */
package com.hp.tpd.resources.index.web;

import com.hp.tpd.share.resteasy.filters.LoggingFilter;

import javax.ws.rs.ext.Provider;

@Provider
public class ResourcesIndexLoggingFilter extends LoggingFilter
{

}
