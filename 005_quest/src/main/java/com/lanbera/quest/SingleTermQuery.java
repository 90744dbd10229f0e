package com.lanbera.quest;

/**
 * A phrase of a single term; it matches as that term does.
 */
public class SingleTermQuery extends Query
{
	private final Term term;

	public SingleTermQuery(Term term)
	{
		this.term = term;
	}

	public Term getTerm()
	{
		return term;
	}

	org.apache.lucene.search.Query toLucene()
	{
		return boosted(new org.apache.lucene.search.TermQuery(toLucene(term)));
	}

	public String toString(String field)
	{
		StringBuffer buffer = new StringBuffer();
		if(!term.field().equals(field))
			buffer.append(term.field()).append(':');
		buffer.append('"').append(term.text()).append('"').append(boostString());
		return buffer.toString();
	}
}
