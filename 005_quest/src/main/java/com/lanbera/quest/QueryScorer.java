package com.lanbera.quest;

/**
 * Scores text fragments by the terms of a query.
 */
public class QueryScorer extends org.apache.lucene.search.highlight.QueryScorer
{
	public QueryScorer(Query query)
	{
		super(query.toLucene());
	}
}
