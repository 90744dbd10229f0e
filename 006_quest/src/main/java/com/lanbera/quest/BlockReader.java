package com.lanbera.quest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stored block from its numbered parts, one after another, as one stream. Supports
 * mark and reset.
 */
public class BlockReader extends BufferedInputStream
{
    /**
     * Creates a reader positioned at the start of the block.
     *
     * @param block block to read
     */
    public BlockReader( StoredBlock block )
    {
        super( new PartStream( block ) );
    }

    /**
     * Returns the number of bytes of the block not yet read.
     */
    public synchronized long getRemaining()
    {
        return ((PartStream) in).remaining + ( count - pos );
    }

    /**
     * Stream over the parts of a block; it opens each part when the one before it ends.
     */
    static class PartStream extends InputStream
    {
        StoredBlock block;

        /** Part being read, null before the first and between parts. */
        InputStream part;

        /** Number of the part being read, counted from 1. */
        int partNumber = 0;

        /** Bytes of the block not yet read from the parts. */
        long remaining;

        PartStream( StoredBlock block )
        {
            this.block = block;
            remaining = block.getSize();
        }

        public int read() throws IOException
        {
            byte[] b = new byte[1];

            return ( read( b, 0, 1 ) == -1 ) ? -1 : ( b[0] & 0xff );
        }

        public int read( byte[] b, int off, int len ) throws IOException
        {
            if ( len == 0 )
                return 0;
            while ( remaining > 0 )
            {
                if ( part == null )
                {
                    part = block.openPart( ++partNumber );
                }
                int n = part.read( b, off, (int) Math.min( len, remaining ));
                if ( n > 0 )
                {
                    remaining -= n;
                    return n;
                }
                part.close();
                part = null;
            }
            return -1;
        }

        public void close() throws IOException
        {
            if ( part != null )
                part.close();
            part = null;
        }
    }
}
