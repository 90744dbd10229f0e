/*
 * A PropertySource that asks a list of other sources in the order they were added and returns the
 * first non-null value.
 */
package com.lanbera.quest;

import java.util.Enumeration;
import java.util.Vector;

public class CompositePropertySource
        implements PropertySource {
    protected Vector sources = new Vector(10);

    public synchronized void addSource(PropertySource source) {
        sources.addElement(source);
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * The default is returned only when every source yields null; the method shares the object
     * lock with addSource, so a source cannot be added during a lookup.
     */
    public synchronized String getProperty(String key, String defaultVal) {
        Enumeration e = sources.elements();
        while (e.hasMoreElements()) {
            PropertySource source = (PropertySource) e.nextElement();
            String value = source.getProperty(key);
            if (value != null) {
                return value;
            }
        }
        return defaultVal;
    }
}
