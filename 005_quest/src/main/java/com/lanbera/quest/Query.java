package com.lanbera.quest;

import java.io.IOException;

/**
 * A search query. Subclasses run on Lucene through toLucene; a query that only stands for others
 * (such as one rewritten per searcher) is rewritten or weighted before it runs.
 */
public abstract class Query
{
	private float boost = 1.0f;

	public void setBoost(float boost)
	{
		this.boost = boost;
	}

	public float getBoost()
	{
		return boost;
	}

	/**
	 * Expands the query against the terms of the index, for example wildcard terms. Returns this
	 * query when there is nothing to expand.
	 */
	public Query rewrite(IndexReader reader) throws IOException
	{
		return this;
	}

	/**
	 * Prepares the query for the searcher: rewritten against its index.
	 */
	public Weight weight(Searcher searcher) throws IOException
	{
		return new Weight(searcher.rewrite(this));
	}

	/**
	 * Joins the queries that several searchers rewrote this query to: any of them may match.
	 */
	public Query combine(Query[] queries)
	{
		if(queries.length == 1)
			return queries[0];
		BooleanQuery result = new BooleanQuery(true);
		for(int i = 0; i < queries.length; i++)
			result.add(queries[i], Occur.SHOULD);
		return result;
	}

	/**
	 * Prints the query, leaving out the field name where it is the given one.
	 */
	public abstract String toString(String field);

	public String toString()
	{
		return toString("");
	}

	/** "^boost" when the boost is not 1. */
	protected String boostString()
	{
		if(boost != 1.0f)
			return "^" + Float.toString(boost);
		return "";
	}

	/**
	 * The Lucene query that runs this query.
	 */
	org.apache.lucene.search.Query toLucene()
	{
		throw new UnsupportedOperationException("Query must be rewritten before it runs: " + this);
	}

	/** Copies the boost onto the Lucene query. */
	org.apache.lucene.search.Query boosted(org.apache.lucene.search.Query q)
	{
		q.setBoost(boost);
		return q;
	}

	static org.apache.lucene.index.Term toLucene(Term t)
	{
		return new org.apache.lucene.index.Term(t.field(), t.text());
	}
}
