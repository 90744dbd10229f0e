/*
 * Holds one parsed tag: a lowercased name, name-value parameters in a Hashtable and valueless
 * attributes in a Vector. A parser can reuse one instance through clear, while clone gives a copy
 * with its own collections that later clears do not touch. Keys are lowercased on write and on
 * read, so lookups ignore case.
 */
package com.lanbera.quest;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Html tag container.
 * Internal format for parsed HTML tag.
 */
public final class HtmlTag implements Cloneable {
    
    private String name;
    private Hashtable params;
    private Vector attributes;
    
    /**
     * params are created here, attributes only on the first addAttribute.
     */
    protected HtmlTag() {
        initParams();
    }

    /**
     * Null collections stay null in the copy.
     */
    private HtmlTag(String name, Hashtable params, Vector attributes) {
        this.name = name;
        if (params != null) {
            this.params = (Hashtable) params.clone();
        }
        if (attributes != null) {
            this.attributes = (Vector) attributes.clone();
        }
    }

    /**
     * Empties the collections instead of dropping them, so a reused tag keeps its allocations.
     */
    protected void clear() {
        name = null;
        if (params != null) {
            params.clear();
        }
        if (attributes != null) {
            attributes.setSize(0);
        }
    }
    
    public Object clone() {
        return new HtmlTag(name, params, attributes);
    }
    
    /**
     * Does nothing when the table exists; both init methods synchronize on the tag.
     */
    private synchronized void initParams() {
        if (params != null) {
            return;
        }        
        params = new Hashtable(5);
    }
    
    private synchronized void initAttributes() {
        if (attributes != null) {
            return;
        }        
        attributes = new Vector(5);
    }

    protected void setName(String name) {
        this.name = name.toLowerCase();
    }

    public String getName() {
        return name;
    }
    
    protected void setParam(String name, String value) {
        if (params == null) {
            initParams();
        }
        params.put(name.toLowerCase(), value);        
    }
    
    /**
     * Returns null when no such parameter was set; getParam("HTTP-EQUIV") finds a value set as
     * "http-equiv".
     */
    public String getParam(String name) {
        if (params == null) {
            return null;
        }
        return (String) params.get(name.toLowerCase());
    }

    protected void addAttribute(String atr) {
        if (attributes == null) {
            initAttributes();
        }
        // Stored lowercased, like parameter keys.
        attributes.addElement(atr.toLowerCase());
    }
    
    /**
     * The tag text as the lexer gave it, lowercased, e.g. "<title" or "</b".
     */
    public String getTag() {
        return name;
    }

    /**
     * Same as getParam.
     */
    public String getAttribute(String name) {
        return getParam(name);
    }

    /**
     * Same as setParam.
     */
    protected void addAttribute(String name, String value) {
        setParam(name, value);
    }

    /**
     * Params and attributes are printed only when non-empty.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('[');
        buffer.append(name);
        buffer.append(" (");
        if (params != null && params.size() > 0) {
            buffer.append(" params=");
            buffer.append(params);
        }
        if (attributes != null && attributes.size() > 0) {
            buffer.append(" atrib=");
            buffer.append(attributes);
        }        
        buffer.append(" )]");
        return buffer.toString();
    }

}
