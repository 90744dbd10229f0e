package com.lanbera.quest;

/**
 * Matches every document.
 */
public class MatchAllDocsQuery extends Query
{
	public MatchAllDocsQuery()
	{
	}

	org.apache.lucene.search.Query toLucene()
	{
		return boosted(new org.apache.lucene.search.MatchAllDocsQuery());
	}

	public String toString(String field)
	{
		return "*:*" + boostString();
	}
}
