/*
 * A Properties object whose lookups go through layers. Its own entries come first, then an
 * optional PropertySource, then a fallback Properties object, and for getProperty the caller's
 * default last. put writes only to the object's own entries, so the other layers are never changed
 * through it.
 */
package com.lanbera.quest;

import java.util.Properties;

public class LayeredProperties
        extends Properties
        implements PropertySource {
    Properties fallbackProperties;
    PropertySource propertySource;

    public LayeredProperties(PropertySource propertySource, Properties defaultProperties) {
        fallbackProperties = defaultProperties;
        this.propertySource = propertySource;
    }

    public LayeredProperties(Properties defaultProperties) {
        this(null, defaultProperties);
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * Example: a key missing from this object but present in both propertySource and
     * fallbackProperties takes the propertySource value; defaultValue is used only when all three
     * layers give null.
     */
    public String getProperty(String key, String defaultValue) {
        String value = super.getProperty(key);
        if ((value == null) &&
                (propertySource != null)) {
            value = propertySource.getProperty(key);
        }
        if ((value == null) &&
                (fallbackProperties != null)) {
            value = fallbackProperties.getProperty(key);
        }
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Applies the same layering to raw map lookups; propertySource is asked with the key's string
     * form, while the fallback layer is read with get and not getProperty.
     */
    public Object get(Object key) {
        Object value = super.get(key);
        if ((value == null) &&
                (propertySource != null)) {
            value = propertySource.getProperty(key.toString());
        }
        if ((value == null) &&
                (fallbackProperties != null)) {
            value = fallbackProperties.get(key);
        }
        return value;
    }

    /**
     * Stores only in this object's own table, which is the first layer read by getProperty and
     * get.
     */
    public Object put(Object key, Object value) {
        return super.put(key, value);
    }
}
