package com.lanbera.quest.agent;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the Search Agent components, read from the bundle
 * com/lanbera/quest/agent/messages.properties.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.lanbera.quest.agent.messages";

    private static ResourceBundle bundle;

    /**
     * Returns the text for the key, or null when the bundle has none.
     */
    static String findMessage(String key) {
        try {
            if (bundle == null)
                bundle = ResourceBundle.getBundle(BUNDLE_NAME);
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * Returns the text for the key; a key the bundle lacks is returned as it is.
     */
    public static String getMessage(String key) {
        String text = findMessage(key);
        if (text == null)
            return key;
        return text;
    }

    /**
     * Returns the text for the key with {0}, {1}, ... replaced by the arguments.
     */
    public static String getMessage(String key, String[] args) {
        return MessageFormat.format(getMessage(key), (Object[]) args);
    }

    /**
     * Same as getMessage(key): the name used by the query parser and the
     * collection search panels of the earlier agents.
     */
    public static String get(String key) {
        return getMessage(key);
    }

    /**
     * Default geometry specs ("geom.*" keys) of the earlier AWT panels.
     */
    public static java.util.Hashtable table = new java.util.Hashtable();

    /**
     * Parses "#rrggbb", "rrggbb" or a decimal RGB value; null when the text is
     * not a colour.
     */
    public static java.awt.Color parseColor(String s) {
        if (s == null)
            return null;
        s = s.trim();
        try {
            if (s.startsWith("#"))
                return new java.awt.Color(Integer.parseInt(s.substring(1), 16));
            if (s.length() == 6)
                return new java.awt.Color(Integer.parseInt(s, 16));
            return new java.awt.Color(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
