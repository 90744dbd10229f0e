package com.lanbera.quest;

/**
 * Matches documents holding a term that starts with the prefix.
 */
public class PrefixQuery extends Query
{
	private final Term prefix;

	public PrefixQuery(Term prefix)
	{
		this.prefix = prefix;
	}

	org.apache.lucene.search.Query toLucene()
	{
		return boosted(new org.apache.lucene.search.PrefixQuery(toLucene(prefix)));
	}

	public String toString(String field)
	{
		StringBuffer buffer = new StringBuffer();
		if(!prefix.field().equals(field))
			buffer.append(prefix.field()).append(':');
		buffer.append(prefix.text()).append('*').append(boostString());
		return buffer.toString();
	}
}
