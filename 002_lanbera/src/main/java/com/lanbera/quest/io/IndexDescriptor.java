package com.lanbera.quest.io;

/**
 * Names the volumes of an index's data files.
 */
public interface IndexDescriptor {

    /**
     * Name of volume n of the file: "_" and n in base 36 before the
     * extension.
     */
    String withSuffix(String fileName, long n);

    /**
     * Volume size of the named file, or -1 when it is one file.
     */
    long getOffset(String fileName);
}
