package com.lanbera.quest;

import java.util.ArrayList;

/**
 * Matches documents holding the terms one after another; the slop allows that many moves.
 */
public class PhraseQuery extends Query
{
	private ArrayList terms = new ArrayList();
	private int slop = 0;

	public PhraseQuery()
	{
	}

	public void add(Term term)
	{
		terms.add(term);
	}

	public Term[] getTerms()
	{
		return (Term[])terms.toArray(new Term[terms.size()]);
	}

	public int getSlop()
	{
		return slop;
	}

	public void setSlop(int slop)
	{
		this.slop = slop;
	}

	org.apache.lucene.search.Query toLucene()
	{
		org.apache.lucene.search.PhraseQuery q = new org.apache.lucene.search.PhraseQuery();
		for(int i = 0; i < terms.size(); i++)
			q.add(toLucene((Term)terms.get(i)));
		q.setSlop(slop);
		return boosted(q);
	}

	public String toString(String field)
	{
		StringBuffer buffer = new StringBuffer();
		if(terms.size() > 0 && !((Term)terms.get(0)).field().equals(field))
			buffer.append(((Term)terms.get(0)).field()).append(':');
		buffer.append('"');
		for(int i = 0; i < terms.size(); i++)
		{
			if(i > 0)
				buffer.append(' ');
			buffer.append(((Term)terms.get(i)).text());
		}
		buffer.append('"');
		if(slop != 0)
			buffer.append('~').append(slop);
		buffer.append(boostString());
		return buffer.toString();
	}
}
