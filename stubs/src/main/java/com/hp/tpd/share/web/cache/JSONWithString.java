/*
 * Stand-in for the management server's cached JSON body: the object with its text.
 */
package com.hp.tpd.share.web.cache;

import org.json.JSONObject;

public class JSONWithString {
    public final JSONObject obj;
    public final String string;

    public JSONWithString(JSONObject obj) {
        this.obj = obj;
        this.string = obj.toString();
    }
}
