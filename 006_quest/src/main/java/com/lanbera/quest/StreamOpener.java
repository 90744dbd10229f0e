package com.lanbera.quest;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the named parts of an index (index file, field and document parts) as input streams.
 */
public interface StreamOpener
{
    /**
     * Opens a stream on the named index part.
     *
     * @param name name of the part
     * @return stream positioned at the start of the part
     */
    InputStream openStream( String name ) throws IOException;
}
