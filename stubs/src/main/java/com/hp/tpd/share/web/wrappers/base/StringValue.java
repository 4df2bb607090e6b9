/*
 * Stand-in for the management server's single-string body: {"value": "..."}.
 */
package com.hp.tpd.share.web.wrappers.base;

public class StringValue {
    private String value;

    public StringValue() {
    }

    public StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
