package com.lanbera.quest.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Open data file of an index, read as a data stream.
 */
public class ResourceStream extends DataInputStream {

    public ResourceStream(InputStream in) {
        super(in);
    }
}
