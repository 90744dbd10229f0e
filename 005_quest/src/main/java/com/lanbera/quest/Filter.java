package com.lanbera.quest;

import java.io.IOException;
import java.util.BitSet;

import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.util.DocIdBitSet;

/**
 * Restricts a search to some documents.
 */
public abstract class Filter
{
	/**
	 * One bit per document number of the reader, set for the documents that may be found.
	 */
	public abstract BitSet matchBits(IndexReader reader) throws IOException;

	/**
	 * The Lucene filter that asks this one for the bits of each part of the index.
	 */
	org.apache.lucene.search.Filter toLucene()
	{
		final Filter filter = this;
		return new org.apache.lucene.search.Filter()
		{
			public DocIdSet getDocIdSet(org.apache.lucene.index.IndexReader reader) throws IOException
			{
				return new DocIdBitSet(filter.matchBits(new IndexReader(reader)));
			}

			public String toString()
			{
				return filter.toString();
			}
		};
	}
}
