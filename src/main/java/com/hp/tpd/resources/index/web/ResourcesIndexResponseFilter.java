/*
 * JAX-RS provider that applies the inherited `HypermediaResponseFilter` unchanged.
 */
package com.hp.tpd.resources.index.web;

import com.hp.tpd.share.resteasy.filters.HypermediaResponseFilter;

import javax.ws.rs.ext.Provider;

@Provider
public class ResourcesIndexResponseFilter extends HypermediaResponseFilter
{

}
