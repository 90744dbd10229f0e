/*
 * Key-to-string lookup contract; the two-argument form takes the value to return for a missing
 * key.
 */
package com.lanbera.quest;

public abstract interface PropertySource {
    public abstract String getProperty(String key);

    public abstract String getProperty(String key, String defaultValue);
}
