package com.lanbera.quest;

/**
 * Matches the documents that hold a term.
 */
public class TermQuery extends Query
{
	private final Term term;

	public TermQuery(Term term)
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
		buffer.append(term.text()).append(boostString());
		return buffer.toString();
	}
}
