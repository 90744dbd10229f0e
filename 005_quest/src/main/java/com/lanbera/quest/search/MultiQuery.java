/*
 * Holds, for each sub-searcher, the query rewritten against that searcher's reader, so a
 * multi-searcher can weight and rewrite each part with its own version. Each rewrite is stored
 * under both the searcher and its reader, and addRewrite must run for a searcher before weight or
 * rewrite can find it.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.IndexReader;
import com.lanbera.quest.Query;
import com.lanbera.quest.Searcher;
import com.lanbera.quest.Weight;

import java.io.IOException;
import java.util.HashMap;

public class MultiQuery extends Query {
	private HashMap originals = new HashMap();
	private HashMap rewritten = new HashMap();

	/**
	 * Add original and rewritten query at the same time.
	 */
	protected void addRewrite(final SampledSearcher searcher, final Query query) throws IOException {
		IndexReader reader = searcher.getIndexReader();
		Query rew = query.rewrite(reader);
		originals.put(searcher, query);
		rewritten.put(searcher, rew);
		rewritten.put(reader, rew);
	}

	/**
	 * Return rewritten query for given searcher.
	 */
	protected Query getRewritten(final Searcher searcher) {
		return (Query) rewritten.get(searcher);
	}

	@Override
	public Weight weight(final Searcher searcher) throws IOException {
		// A searcher with no stored rewrite gets IllegalArgumentException here, and an unknown
		// reader gets IOException in rewrite.
		Query rew = (Query) rewritten.get(searcher);
		if (rew == null) {
			throw new IllegalArgumentException("No query defined for " + searcher);
		}
		return rew.weight(searcher);
	}

	@Override
	public Query rewrite(final IndexReader reader) throws IOException {
		Query prepared = (Query) rewritten.get(reader);
		if (prepared == null) {
			throw new IOException("Can't find rewritten query for " + reader);
		}
		return prepared;
	}

	@Override
	public String toString(final String s) {
		StringBuffer sb = new StringBuffer("QMultiQuery:{ ");
		sb.append(" originals: ").append(originals).append(", ");
		sb.append(" rewritten: ").append(rewritten);
		sb.append("}");
		return sb.toString();
	}
}
