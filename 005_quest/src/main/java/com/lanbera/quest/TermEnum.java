package com.lanbera.quest;

import java.io.IOException;

/**
 * Steps through terms of an index in order. I/O failures are thrown as RuntimeException.
 */
public class TermEnum
{
	private final org.apache.lucene.index.TermEnum terms;

	TermEnum(org.apache.lucene.index.TermEnum terms)
	{
		this.terms = terms;
	}

	/** The current term, or null past the last one. */
	public Term term()
	{
		org.apache.lucene.index.Term t = terms.term();
		if(t == null)
			return null;
		return new Term(t.field(), t.text());
	}

	public boolean next()
	{
		try
		{
			return terms.next();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void close()
	{
		try
		{
			terms.close();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
