package com.lanbera.quest;

/**
 * Matches terms with the wildcards * (any characters) and ? (one character).
 */
public class WildcardQuery extends Query
{
	private final Term term;

	public WildcardQuery(Term term)
	{
		this.term = term;
	}

	org.apache.lucene.search.Query toLucene()
	{
		return boosted(new org.apache.lucene.search.WildcardQuery(toLucene(term)));
	}

	public String toString(String field)
	{
		StringBuffer buffer = new StringBuffer();
		if(!term.field().equals(field))
			buffer.append(term.field()).append(':');
		buffer.append(term.text()).append(boostString());
		return buffer.toString();
	}
}
