/*
 * Fixed 24-byte header of offset, version, count and timestamp, written and read in that order;
 * version starts at 1 and timestamp at 0 unless read replaces them.
 */
package com.lanbera.quest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class StoredRecordHeader
{
	protected long offset = 0L ;
	protected int version = 1 ;
	protected int count = 0 ;
	protected long timestamp = 0L ;

	protected StoredRecordHeader ()
	{
	}

	protected StoredRecordHeader (long offset, int count)
	{
		this.offset = offset ;
		this.count = count ;
	}

	protected void write (DataOutput out) throws IOException
	{
		out.writeLong (this.offset) ;
		out.writeInt (this.version) ;
		out.writeInt (this.count) ;
		out.writeLong (this.timestamp) ;
	}

	protected void read (DataInput in) throws IOException
	{
		this.offset = in.readLong () ;
		this.version = in.readInt () ;
		this.count = in.readInt () ;
		this.timestamp = in.readLong () ;
	}
}
