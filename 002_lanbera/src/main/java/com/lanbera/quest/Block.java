package com.lanbera.quest;

/**
 * Key store of an index entry: maps the leading part of each key to the
 * position of the first term record with that leading part in the entry's
 * data file.
 */
public interface Block extends KeyStore {

    /**
     * Value stored for the key; when exactOnly is false, the value of the
     * longest stored leading part of the key. -1 when nothing matches.
     */
    long lookup(DataValue key, boolean exactOnly);
}
