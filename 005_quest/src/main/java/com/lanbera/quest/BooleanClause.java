package com.lanbera.quest;

/**
 * A query and how it occurs in a boolean query.
 */
public class BooleanClause
{
	private Query query;
	private Occur occur;

	public BooleanClause(Query query, Occur occur)
	{
		this.query = query;
		this.occur = occur;
	}

	public Query getQuery()
	{
		return query;
	}

	public Occur getOccur()
	{
		return occur;
	}

	public void setOccur(Occur occur)
	{
		this.occur = occur;
	}

	public boolean isProhibited()
	{
		return occur == Occur.MUST_NOT;
	}

	public boolean isRequired()
	{
		return occur == Occur.MUST;
	}

	public String toString()
	{
		return occur.toString() + query.toString();
	}
}
