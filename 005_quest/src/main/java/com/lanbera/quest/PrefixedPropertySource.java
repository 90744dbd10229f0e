/*
 * A PropertySource that looks keys up in a delegate under "prefix.key", with an optional second
 * lookup of the plain key.
 */
package com.lanbera.quest;

public class PrefixedPropertySource
        implements PropertySource {
    private PropertySource delegate;
    private String prefix;
    /**
     * When true, a key missing under the prefix is looked up again without it.
     */
    private boolean fallback = true;

    public PrefixedPropertySource(PropertySource ps, String prefix, boolean fb) {
        delegate = ps;
        this.prefix = prefix;
        fallback = fb;
    }

    public PrefixedPropertySource(PropertySource ps, String prefix) {
        this(ps, prefix, true);
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * Example: prefix "search" and key "limit" first query "search.limit"; if that is null and
     * fallback is on, "limit" is queried with defaultVal; a null delegate always yields
     * defaultVal.
     */
    public String getProperty(String key, String defaultVal) {
        String value = null;
        if (delegate != null) {
            StringBuffer buf = new StringBuffer(prefix);
            buf.append('.').append(key);
            value = delegate.getProperty(buf.toString(), null);
            if ((value == null) &&
                    (fallback)) {
                value = delegate.getProperty(key, defaultVal);
            }
        }
        if (value == null) {
            value = defaultVal;
        }
        return value;
    }
}
