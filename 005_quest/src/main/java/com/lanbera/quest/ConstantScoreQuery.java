package com.lanbera.quest;

/**
 * Matches the documents a filter lets through, all with the same score.
 */
public class ConstantScoreQuery extends Query
{
	private final Filter filter;

	public ConstantScoreQuery(Filter filter)
	{
		this.filter = filter;
	}

	org.apache.lucene.search.Query toLucene()
	{
		return boosted(new org.apache.lucene.search.ConstantScoreQuery(filter.toLucene()));
	}

	public String toString(String field)
	{
		return "ConstantScore(" + filter + ")" + boostString();
	}
}
