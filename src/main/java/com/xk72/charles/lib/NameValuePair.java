package com.xk72.charles.lib;

/**
 * A name and its value, one pair of a URL-encoded form. A value of null stands for a name
 * without "=".
 */
public class NameValuePair {

    private String name;
    private String value;

    public NameValuePair() {
        // Empty strings, not null, so a new pair stands for "=" with an empty name and value.
        this("", "");
    }

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
