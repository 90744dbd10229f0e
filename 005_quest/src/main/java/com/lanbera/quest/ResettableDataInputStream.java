/*
 * A DataInputStream that marks its start when constructed, so seekTo can return to any absolute
 * offset from that start. The byte-array constructor marks the whole array.
 */
package com.lanbera.quest;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class ResettableDataInputStream
        extends DataInputStream {
    public ResettableDataInputStream(InputStream in, int markSize) {
        super(in);
        mark(markSize);
    }

    public ResettableDataInputStream(byte[] buf) {
        this(new ByteArrayInputStream(buf), buf.length);
    }

    /**
     * Each seek is absolute: reset goes back to the mark set in the constructor and then offset
     * bytes are skipped. A short skip throws, for example "Skip(10) only skipped 4 bytes" on a
     * 4-byte array.
     */
    public void seekTo(int offset)
            throws IOException {
        reset();
        int actual = skipBytes(offset);
        if (actual != offset) {
            throw new RuntimeException(new StringBuffer().append("Skip(").append(offset).append(") only skipped ").append(actual).append(" bytes").toString());
        }
    }
}
