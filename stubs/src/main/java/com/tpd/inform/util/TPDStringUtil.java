/*
 * Stand-in for the storage-system API's string helpers.
 */
package com.tpd.inform.util;

import java.util.Collection;
import java.util.Objects;

public class TPDStringUtil {

    public static String getCSVString(Collection<String> values) {
        return String.join(",", values);
    }

    /**
     * True only when both are non-null and equal.
     */
    public static boolean nonNullEquals(String a, String b) {
        return a != null && Objects.equals(a, b);
    }
}
