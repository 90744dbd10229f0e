package com.lanbera.quest;

import java.io.IOException;
import java.util.BitSet;

import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

/**
 * Lets through the documents a query matches.
 */
public class QueryFilter extends Filter
{
	private final Query query;

	public QueryFilter(Query query)
	{
		this.query = query;
	}

	public BitSet matchBits(IndexReader reader) throws IOException
	{
		final BitSet bits = new BitSet(reader.maxDoc());
		org.apache.lucene.search.IndexSearcher searcher = new org.apache.lucene.search.IndexSearcher(reader.reader);
		searcher.search(query.rewrite(reader).toLucene(), new Collector()
		{
			private int base;

			public void setScorer(Scorer scorer)
			{
			}

			public void collect(int doc)
			{
				bits.set(base + doc);
			}

			public void setNextReader(org.apache.lucene.index.IndexReader r, int docBase)
			{
				base = docBase;
			}

			public boolean acceptsDocsOutOfOrder()
			{
				return true;
			}
		});
		return bits;
	}

	public String toString()
	{
		return "QueryFilter(" + query + ")";
	}
}
