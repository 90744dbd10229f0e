package com.lanbera.quest;

import java.io.IOException;

/**
 * Reads a Lucene index: its terms and its version. I/O failures are thrown as RuntimeException.
 */
public class IndexReader
{
	final org.apache.lucene.index.IndexReader reader;

	IndexReader(org.apache.lucene.index.IndexReader reader)
	{
		this.reader = reader;
	}

	public static boolean indexExists(FileStore store)
	{
		try
		{
			return org.apache.lucene.index.IndexReader.indexExists(store.getDirectory());
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The terms from the given one on, in order of field and text. The enumeration starts at the
	 * first such term.
	 */
	public TermEnum terms(Term from)
	{
		try
		{
			return new TermEnum(reader.terms(Query.toLucene(from)));
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Changes whenever the index is changed. */
	public long getVersion()
	{
		return reader.getVersion();
	}

	public int maxDoc()
	{
		return reader.maxDoc();
	}

	void close()
	{
		try
		{
			reader.close();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
