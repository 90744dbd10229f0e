package com.lanbera.quest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One posting of the optimized index: a document number with its relevance. Both are written as
 * variable-length numbers, seven bits a byte, lowest group first, the high bit set on every byte
 * but the last; the relevance comes first. The optimizer keeps the low seven bits of a relevance
 * non-zero, so the first byte of a posting is never 0 and a 0 byte can end a posting list.
 */
public class ScoredPosting
{
	protected long document ;
	protected int relevance ;

	public ScoredPosting ()
	{
	}

	public ScoredPosting (long document, int relevance)
	{
		this.document = document ;
		this.relevance = relevance ;
	}

	public long getDocument ()
	{
		return this.document ;
	}

	public int getRelevance ()
	{
		return this.relevance ;
	}

	public void write (DataOutput out) throws IOException
	{
		writeNumber (out, relevance & 0xffffffffL) ;
		writeNumber (out, document) ;
	}

	public void read (DataInput in) throws IOException
	{
		relevance = (int) readNumber (in) ;
		document = readNumber (in) ;
	}

	protected static void writeNumber (DataOutput out, long value) throws IOException
	{
		while ((value & ~0x7fL) != 0)
		{
			out.write ((int) ((value & 0x7f) | 0x80)) ;
			value >>>= 7 ;
		}
		out.write ((int) value) ;
	}

	protected static long readNumber (DataInput in) throws IOException
	{
		long value = 0 ;
		int shift = 0 ;
		int b ;
		do
		{
			b = in.readUnsignedByte () ;
			value |= ((long) (b & 0x7f)) << shift ;
			shift += 7 ;
		}
		while ((b & 0x80) != 0) ;
		return value ;
	}
}
