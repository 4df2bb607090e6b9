/*
 * Stand-in for the storage-system API's collection helpers.
 */
package com.tpd.inform.data.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TPDCollectionUtil {

    public static boolean nullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * A new modifiable list of the given values.
     */
    @SafeVarargs
    public static <T> List<T> create(T... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    public static <T> List<T> copy(List<T> list) {
        return new ArrayList<>(list);
    }

    public static String toString(Collection<?> collection) {
        return String.valueOf(collection);
    }
}
