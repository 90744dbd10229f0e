/*
 * Stand-in for the IBM XML for Java "TX" parser API (com.ibm.xml.parser), which is not available:
 * an attribute of a parsed element (name and value).
 */
package com.ibm.xml.parser;

public class TXAttribute {
    protected String name;
    protected String value;

    public TXAttribute(String name, String value) {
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
