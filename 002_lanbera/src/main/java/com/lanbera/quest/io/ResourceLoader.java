package com.lanbera.quest.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the named data file of an index (a file next to the index, or a
 * resource of the applet's code base).
 */
public interface ResourceLoader {

    InputStream createStream(String name) throws IOException;
}
