/*
 * Holds one term with its counters, flags and offsets and serializes them as a fixed sequence: the
 * term's own encoding, then count, two longs, flags, the active flag and two offsets. read must
 * meet the fields in the order write produced them; with no term set it first creates one from
 * typeId through TermStoreFactory.
 */
package com.lanbera.quest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class IndexEntry
{
	protected	int 	typeId ;
	protected	Term 	item = null ;
	protected 	long	firstValue = 0 ;
	protected	long	secondValue = 0 ;
	protected	int		count = 0 ;
	protected 	int 	flags = 0 ;
	protected	boolean	active = true ;
	protected 	long 	startOffset = 0 ;
	protected 	long 	endOffset = 0 ;

	/**
	 * Leaves item null so that read creates it.
	 */
	public IndexEntry(int id)
	{
		typeId = id;
	}

	public IndexEntry(Term item)
	{
		this.item = item;
		this.typeId = item.getTypeId();
	}

	protected synchronized void write(DataOutput out) throws IOException
	{
		this.item.write(out) ;
		out.writeInt(this.count) ;
		out.writeLong(this.firstValue) ;
		out.writeLong(this.secondValue) ;
		out.writeInt(this.flags) ;
		out.writeBoolean(this.active) ;
		out.writeLong(this.startOffset) ;
		out.writeLong(this.endOffset) ;
	}

	protected synchronized void read (DataInput in) throws IOException
	{
		if (this.item == null)
		{
			this.item = TermStoreFactory.createTerm (this.typeId) ;
		}
		this.item.read (in) ;
		this.count = in.readInt () ;
		this.firstValue = in.readLong () ;
		this.secondValue = in.readLong () ;
		this.flags = in.readInt () ;
		this.active = in.readBoolean () ;
		this.startOffset = in.readLong () ;
		this.endOffset = in.readLong () ;
	}

	public String toString ()
	{
		return this.item.toString () ;
	}
}
