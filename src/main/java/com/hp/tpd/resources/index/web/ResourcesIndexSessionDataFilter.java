/*
 * JAX-RS provider that applies the inherited `ClientPreferencesSessionDataFilter` behaviour
 * unchanged.
 */
package com.hp.tpd.resources.index.web;

import com.hp.tpd.foundation.web.ClientPreferencesSessionDataFilter;

import javax.ws.rs.ext.Provider;

@Provider
public class ResourcesIndexSessionDataFilter extends ClientPreferencesSessionDataFilter
{

}
