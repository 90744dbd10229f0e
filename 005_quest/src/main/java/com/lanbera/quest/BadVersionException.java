package com.lanbera.quest;

import java.io.IOException;

/**
 *  Exception thrown when a file format version cannot be read.
 */
public class BadVersionException extends IOException {
    /**
     * The rejected version number, kept for code in this package.
     */
    int version;
    public BadVersionException (int version) {
        super("Bad file format version " + version);
        this.version = version;
    }
}
