package com.lanbera.quest;

import java.util.ArrayList;

/**
 * A phrase where each position may be any of several terms.
 */
public class MultiPhraseQuery extends Query
{
	private ArrayList termArrays = new ArrayList();
	private ArrayList positions = new ArrayList();
	private int slop = 0;

	public MultiPhraseQuery()
	{
	}

	public void add(Term term)
	{
		add(new Term[] { term });
	}

	/** Adds the terms at the position after the last one. */
	public void add(Term[] terms)
	{
		int position = 0;
		if(positions.size() > 0)
			position = ((Integer)positions.get(positions.size() - 1)).intValue() + 1;
		add(terms, position);
	}

	public void add(Term[] terms, int position)
	{
		termArrays.add(terms);
		positions.add(new Integer(position));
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
		org.apache.lucene.search.MultiPhraseQuery q = new org.apache.lucene.search.MultiPhraseQuery();
		for(int i = 0; i < termArrays.size(); i++)
		{
			Term[] terms = (Term[])termArrays.get(i);
			org.apache.lucene.index.Term[] lt = new org.apache.lucene.index.Term[terms.length];
			for(int j = 0; j < terms.length; j++)
				lt[j] = toLucene(terms[j]);
			q.add(lt, ((Integer)positions.get(i)).intValue());
		}
		q.setSlop(slop);
		return boosted(q);
	}

	public String toString(String field)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append('"');
		for(int i = 0; i < termArrays.size(); i++)
		{
			Term[] terms = (Term[])termArrays.get(i);
			if(i > 0)
				buffer.append(' ');
			if(terms.length > 1)
				buffer.append('(');
			for(int j = 0; j < terms.length; j++)
			{
				if(j > 0)
					buffer.append(' ');
				buffer.append(terms[j].text());
			}
			if(terms.length > 1)
				buffer.append(')');
		}
		buffer.append('"');
		if(slop != 0)
			buffer.append('~').append(slop);
		buffer.append(boostString());
		return buffer.toString();
	}
}
