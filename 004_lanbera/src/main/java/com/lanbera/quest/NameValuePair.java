/*
 * Pairs a name with a value; both are stored as given and cannot be changed afterwards.
 */
package com.lanbera.quest;

public class NameValuePair {

    private String name;
    private String value;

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
}
