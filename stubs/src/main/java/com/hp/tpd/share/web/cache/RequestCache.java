/*
 * Stand-in for the management server's request cache: a Guava cache of JSON bodies by request,
 * each key remembering the categories it holds so a category can be dropped.
 */
package com.hp.tpd.share.web.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public enum RequestCache {
    INSTANCE;

    private final Cache<RequestKey, JSONWithString> cache = CacheBuilder.newBuilder().maximumSize(1000).build();

    public static final class RequestKey {
        private final String uri;
        private final String token;
        private final String cookie;
        private final String language;
        private final List<String> categories;

        private RequestKey(String uri, String token, String cookie, String language, List<String> categories) {
            this.uri = uri;
            this.token = token;
            this.cookie = cookie;
            this.language = language;
            this.categories = new ArrayList<>(categories);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof RequestKey)) {
                return false;
            }
            RequestKey that = (RequestKey) o;
            return Objects.equals(uri, that.uri) && Objects.equals(token, that.token)
                    && Objects.equals(cookie, that.cookie) && Objects.equals(language, that.language);
        }

        @Override
        public int hashCode() {
            return Objects.hash(uri, token, cookie, language);
        }

        @Override
        public String toString() {
            return uri + " " + categories;
        }
    }

    public RequestKey makeKey(String uri, String token, String cookie, String language, List<String> categories) {
        return new RequestKey(uri, token, cookie, language, categories);
    }

    public JSONWithString get(RequestKey key, Callable<JSONWithString> loader) throws ExecutionException {
        return cache.get(key, loader);
    }

    public void invalidate(String category) {
        cache.asMap().keySet().removeIf(key -> key.categories.contains(category));
    }

    public void invalidate(RequestKey key) {
        cache.invalidate(key);
    }

    public void flushCache() {
        cache.invalidateAll();
    }
}
