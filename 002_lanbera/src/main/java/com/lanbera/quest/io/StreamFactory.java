package com.lanbera.quest.io;

import java.io.IOException;

/**
 * Opens the data files of an index by name.
 */
public interface StreamFactory {

    ResourceStream open(String name) throws IOException;
}
