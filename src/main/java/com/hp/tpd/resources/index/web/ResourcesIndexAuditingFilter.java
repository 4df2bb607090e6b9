/*
 * JAX-RS provider that uses the inherited `AuditingFilter` behaviour unchanged.
 */
package com.hp.tpd.resources.index.web;

import com.hp.tpd.foundation.resteasy.filters.AuditingFilter;

import javax.ws.rs.ext.Provider;

@Provider
public class ResourcesIndexAuditingFilter extends AuditingFilter
{

}
