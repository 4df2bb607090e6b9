/*
 * Stand-in for the management server's index of REST paths: remembers, for each resource class,
 * the paths of its methods under a prefix.
 */
package com.hp.tpd.share.web;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Path;

public class PathToClassMethod {
    private static final Map<String, Method> path2method = new ConcurrentHashMap<>();

    public static void indexClass(Class<?> clazz, String prefix) {
        Path classPath = clazz.getAnnotation(Path.class);
        String base = prefix + "/" + (classPath == null ? "" : classPath.value().replaceAll("^/", ""));
        for (Method method : clazz.getMethods()) {
            Path methodPath = method.getAnnotation(Path.class);
            path2method.put(methodPath == null ? base : base + "/" + methodPath.value().replaceAll("^/", ""), method);
        }
    }
}
