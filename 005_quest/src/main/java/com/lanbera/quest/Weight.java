package com.lanbera.quest;

/**
 * A query prepared for one searcher: rewritten against that searcher's index.
 */
public class Weight
{
	private final Query query;

	public Weight(Query query)
	{
		this.query = query;
	}

	public Query getQuery()
	{
		return query;
	}
}
