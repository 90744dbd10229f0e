package com.lanbera.quest;

import java.io.IOException;
import java.io.InputStream;

/**
 * A data file of an optimized index (a field or the document file), stored as numbered parts
 * beside the index file.
 */
public class StoredBlock
{
    /** Index that names the parts and records the whole size. */
    IndexFile index;

    /** Component that opens the parts. */
    StreamOpener storage;

    /** Name of the data file. */
    String fileName;

    /**
     * @param index index the file belongs to
     * @param storage component that opens the parts
     * @param fileName name of the data file
     */
    public StoredBlock( IndexFile index, StreamOpener storage, String fileName )
    {
        this.index = index;
        this.storage = storage;
        this.fileName = fileName;
    }

    /**
     * Returns the size of the whole file (all parts together).
     */
    public long getSize()
    {
        return index.getFileSize( fileName );
    }

    /**
     * Opens a part of the file.
     *
     * @param partNumber number of the part, from 1
     */
    public InputStream openPart( int partNumber ) throws IOException
    {
        return storage.openStream( index.getPartFileName( fileName, partNumber ));
    }
}
