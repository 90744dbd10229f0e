/*
 * A multi-searcher that keeps each sub-searcher's collection name at the same index, so a hit's
 * sub-searcher index maps straight to its collection.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.BooleanQuery;
import com.lanbera.quest.Occur;
import com.lanbera.quest.Query;
import com.lanbera.quest.MultiSearcher;
import com.lanbera.quest.Searchable;

import java.io.IOException;

/**
 * Multi-searcher that remembers the collection name of each sub-searcher.
 */
public class MultiSearchQuery extends MultiSearcher {
	private String[] collectionNames;
	private Searchable[] searchers;

	public MultiSearchQuery(final String[] collectionNames, final Searchable[] searchers) {
		super(searchers);
		this.collectionNames = collectionNames;
		this.searchers = searchers;
	}

	public String[] getCollectionNames() {
		return collectionNames;
	}

	@Override
	public Searchable[] getSearchables() {
		// returns original searchers
		return searchers;
	}

	@Override
	public Query rewrite(final Query original) throws IOException {
		// Rewrites the query for each sub-searcher and normalizes each result to a BooleanQuery
		// before combining them through the first one; an empty searcher list fails with
		// IOException.
		if (searchers.length == 0)
			throw new IOException("Collection for search is not specified.");

		Query[] queries = new Query[searchers.length];

		// Rewrite the query against each searcher:
		for (int i = 0; i < searchers.length; i++) {
			queries[i] = searchers[i].rewrite(original);
			if (queries[i] instanceof BooleanQuery) {
				// great
			} else if (queries[i] instanceof TermCollector) {
				// A TermCollector becomes an OR of its terms; any other query is wrapped as the
				// single optional clause of a new BooleanQuery.
				queries[i] = ((TermCollector) queries[i]).buildQuery();
			} else {
				BooleanQuery bq = new BooleanQuery();
				bq.add(queries[i], Occur.SHOULD);
				queries[i] = bq;
			}
		}
		return queries[0].combine(queries);
	}
}
