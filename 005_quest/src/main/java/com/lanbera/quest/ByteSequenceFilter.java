package com.lanbera.quest;

/**
 * Byte sequence filter is a custom document filter
 * that supports check of bytes before parsing document.
 */
public interface ByteSequenceFilter {

    /**
     * Checks if specified byte sequence matches filter conditions.
     * Sequence doesn't have to be complete. Partial content should be
     * enough for accept examination.
     * @param text byte sequence to examine.
     * @return true if filter condition has been satisfied.
     */
    boolean accept(byte[] text);
    
}
