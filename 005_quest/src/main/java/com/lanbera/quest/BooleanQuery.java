package com.lanbera.quest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Clauses that must, should or must not match.
 */
public class BooleanQuery extends Query
{
	private ArrayList clauses = new ArrayList();
	private boolean disableCoord;

	public BooleanQuery()
	{
	}

	/**
	 * With disableCoord, a document matching more of the optional clauses gets no extra score for
	 * that alone.
	 */
	public BooleanQuery(boolean disableCoord)
	{
		this.disableCoord = disableCoord;
	}

	public static int getMaxClauseCount()
	{
		return org.apache.lucene.search.BooleanQuery.getMaxClauseCount();
	}

	public void add(Query query, Occur occur)
	{
		add(new BooleanClause(query, occur));
	}

	public void add(BooleanClause clause)
	{
		if(clauses.size() >= getMaxClauseCount())
			throw new TooManyClausesException();
		clauses.add(clause);
	}

	public BooleanClause[] getClauses()
	{
		return (BooleanClause[])clauses.toArray(new BooleanClause[clauses.size()]);
	}

	public List clauses()
	{
		return clauses;
	}

	/**
	 * Rewrites each clause; returns a new query only when a clause changed.
	 */
	public Query rewrite(IndexReader reader) throws IOException
	{
		BooleanQuery clone = null;
		for(int i = 0; i < clauses.size(); i++)
		{
			BooleanClause c = (BooleanClause)clauses.get(i);
			Query q = c.getQuery().rewrite(reader);
			if(q != c.getQuery())
			{
				if(clone == null)
				{
					clone = new BooleanQuery(disableCoord);
					clone.setBoost(getBoost());
					for(int j = 0; j < clauses.size(); j++)
					{
						BooleanClause cj = (BooleanClause)clauses.get(j);
						clone.clauses.add(new BooleanClause(cj.getQuery(), cj.getOccur()));
					}
				}
				clone.clauses.set(i, new BooleanClause(q, c.getOccur()));
			}
		}
		return clone != null ? clone : this;
	}

	org.apache.lucene.search.Query toLucene()
	{
		org.apache.lucene.search.BooleanQuery q = new org.apache.lucene.search.BooleanQuery(disableCoord);
		for(int i = 0; i < clauses.size(); i++)
		{
			BooleanClause c = (BooleanClause)clauses.get(i);
			q.add(c.getQuery().toLucene(), c.getOccur().lucene);
		}
		return boosted(q);
	}

	public String toString(String field)
	{
		StringBuffer buffer = new StringBuffer();
		boolean nested = getBoost() != 1.0f;
		if(nested)
			buffer.append("(");
		for(int i = 0; i < clauses.size(); i++)
		{
			BooleanClause c = (BooleanClause)clauses.get(i);
			if(i > 0)
				buffer.append(' ');
			buffer.append(c.getOccur().toString());
			Query q = c.getQuery();
			if(q instanceof BooleanQuery)
				buffer.append('(').append(q.toString(field)).append(')');
			else
				buffer.append(q.toString(field));
		}
		if(nested)
			buffer.append(")").append(boostString());
		return buffer.toString();
	}
}
