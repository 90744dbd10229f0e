package com.lanbera.quest.config;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Settings that are stored in and read from an index file.
 */
public interface SettingsStore {

    void readSettings(DataInput in) throws IOException;

    void writeSettings(DataOutput out) throws IOException;
}
