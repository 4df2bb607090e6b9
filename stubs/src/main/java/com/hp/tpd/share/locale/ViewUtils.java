/*
 * Stand-in for the management server's localisation: every key answers its default text.
 */
package com.hp.tpd.share.locale;

public class ViewUtils {

    public static String localizedString(String key, String defaultText) {
        return defaultText;
    }
}
