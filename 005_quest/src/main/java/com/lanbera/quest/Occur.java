package com.lanbera.quest;

/**
 * How a clause takes part in a boolean query. The three values are compared with ==.
 */
public final class Occur
{
	public static final Occur MUST = new Occur("+", org.apache.lucene.search.BooleanClause.Occur.MUST);
	public static final Occur SHOULD = new Occur("", org.apache.lucene.search.BooleanClause.Occur.SHOULD);
	public static final Occur MUST_NOT = new Occur("-", org.apache.lucene.search.BooleanClause.Occur.MUST_NOT);

	private final String sign;
	final org.apache.lucene.search.BooleanClause.Occur lucene;

	private Occur(String sign, org.apache.lucene.search.BooleanClause.Occur lucene)
	{
		this.sign = sign;
		this.lucene = lucene;
	}

	public String toString()
	{
		return sign;
	}
}
