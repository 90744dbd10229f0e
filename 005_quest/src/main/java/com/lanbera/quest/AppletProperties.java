/*
 * Exposes an applet's parameters as a PropertySource, trying the key as given and then in lower
 * case.
 */
package com.lanbera.quest;

import java.applet.Applet;

public class AppletProperties
        implements PropertySource {
    private Applet applet;

    public AppletProperties(Applet applet) {
        this.applet = applet;
    }

    /**
     * A null key yields null; for example, "MaxHits" is tried first as is and then as "maxhits".
     */
    public String getProperty(String key) {
        if (key == null) {
            return null;
        }
        String value = applet.getParameter(key);

        if (value == null) {
            value = applet.getParameter(key.toLowerCase());
        }
        return value;
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }
}
