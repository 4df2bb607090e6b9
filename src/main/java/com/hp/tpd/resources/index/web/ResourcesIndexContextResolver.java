/*
 * Gives JAX-RS one `ObjectMapper`, built by `WebUtil.initResolverObjectMapper` when the resolver
 * is constructed.
 */
package com.hp.tpd.resources.index.web;

import com.hp.tpd.share.web.wrappers.util.WebUtil;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.ObjectMapper;

@Provider
public class ResourcesIndexContextResolver implements ContextResolver<ObjectMapper>
{
    private ObjectMapper objectMapper = null;

    public ResourcesIndexContextResolver()
    {
        objectMapper = WebUtil.initResolverObjectMapper();
    }

    /**
     * The class argument is ignored, so every type gets the same mapper instance.
     */
    @Override
    public ObjectMapper getContext(final Class<?> arg0)
    {
        return objectMapper;
    }
}
