/*
 * Stand-in for the management server's store of JSON field getters: finds, by reflection, the
 * getter of a field on a named class.
 */
package com.hp.tpd.share.json.util;

import java.lang.reflect.Method;

public enum JsonFieldsStore {
    INSTANCE;

    public Method getAnnotatedMethod(String className, String fieldName) throws ClassNotFoundException {
        String suffix = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        for (Method method : Class.forName(className).getMethods()) {
            if (method.getParameterCount() == 0
                    && (method.getName().equals("get" + suffix) || method.getName().equals("is" + suffix))) {
                return method;
            }
        }
        return null;
    }
}
