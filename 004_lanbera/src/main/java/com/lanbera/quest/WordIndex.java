package com.lanbera.quest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Term directory of one field: each term with an offset into the field's file, kept in term
 * order. In a raw index the terms are the roots of the word trees (one per first character);
 * in an optimized index they are all the words of the field, each pointing at the word and its
 * posting list.
 */
public class WordIndex
{
	protected Vector terms = new Vector () ;
	protected Hashtable offsets = new Hashtable () ;

	/**
	 * Terms in ascending order of their text.
	 */
	public synchronized Enumeration terms ()
	{
		return ((Vector) terms.clone ()).elements () ;
	}

	public synchronized int size ()
	{
		return terms.size () ;
	}

	/**
	 * The offset stored for the term, or -1 when the term is not in the directory.
	 */
	public synchronized long getOffset (Term term)
	{
		Long offset = (Long) offsets.get (term) ;
		if (offset == null)
		{
			return -1 ;
		}
		return offset.longValue () ;
	}

	public synchronized void setOffset (Term term, long offset)
	{
		if (offsets.put (term, new Long (offset)) != null)
		{
			return ;
		}
		// binary search for the insertion point; terms usually arrive in order
		String text = term.getText () ;
		int low = 0 ;
		int high = terms.size () ;
		while (low < high)
		{
			int mid = (low + high) / 2 ;
			if (((Term) terms.elementAt (mid)).getText ().compareTo (text) < 0)
			{
				low = mid + 1 ;
			}
			else
			{
				high = mid ;
			}
		}
		terms.insertElementAt (term, low) ;
	}

	/**
	 * Term count, then each term (Term.write) with its offset.
	 */
	public synchronized void write (DataOutput out) throws IOException
	{
		out.writeInt (terms.size ()) ;
		for (int i = 0; i < terms.size (); i++)
		{
			Term term = (Term) terms.elementAt (i) ;
			out.writeInt (term.getTypeId ()) ;
			term.write (out) ;
			out.writeLong (((Long) offsets.get (term)).longValue ()) ;
		}
	}

	public synchronized void read (DataInput in) throws IOException
	{
		int n = in.readInt () ;
		for (int i = 0; i < n; i++)
		{
			Term term = TermStoreFactory.createTerm (in.readInt ()) ;
			term.read (in) ;
			setOffset (term, in.readLong ()) ;
		}
	}
}
