/*
 * A collection made of other named collections, whose searcher is a MultiSearchQuery over every
 * leaf collection it reaches. Names are resolved through the registry only when createQuery runs,
 * and nested composites are expanded recursively. Each collection is visited at most once per
 * call. The cost reported afterwards is the sum of the index times of the sampled searchers
 * gathered in the last call.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.Searcher;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Covers collections that consist of other collections.
 */
public class MultiCollection extends SearchCollection {
	private static final String[] EMPTY_NAMES = new String[0];
	private static final Searcher[] EMPTY_SEARCHERS = new Searcher[0];

	private String[] collectionNames;
	private long cost;

	public MultiCollection(final String id, final String description, final String[] collections) {
		super(id, description, null);
		this.collectionNames = collections;
	}

	public String[] getCollectionNames() {
		// Returns a copy, so callers can't alter the stored names.
		return (String[]) this.collectionNames.clone();
	}

	@Override
	protected long getCost() {
		return this.cost;
	}

	/**
	 * Creates joined search implementation based on searchers provided by each collection.
	 */
	@Override
	protected Searcher createQuery(final SearchRegistry reg, final SearchLogSink sink) throws SearchException {
		ArrayList nameList = new ArrayList(10);
		ArrayList searcherList = new ArrayList(10);
		collectSearchables(this.collectionNames, nameList, searcherList, reg, new HashSet(10), sink);

		Searcher[] searchers = (Searcher[]) searcherList.toArray(EMPTY_SEARCHERS);

		MultiSearchQuery multiSearcher = new MultiSearchQuery((String[])nameList.toArray(EMPTY_NAMES), searchers);
		// Cost is reset and recomputed on each call, so getCost returns 0 until createQuery has
		// run.
		this.cost = 0;
		for (int i = 0; i < searchers.length; i++) {
			if (searchers[i] instanceof SampledSearcher) {
				this.cost += ((SampledSearcher) searchers[i]).getIndexTime();
			}
		}
		return multiSearcher;
	}

	private static void collectSearchables(final String[] collectionNames, final ArrayList nameList,
			final ArrayList searcherList, final SearchRegistry reg, final HashSet scannedCollections,
			final SearchLogSink sink) throws SearchException {
		// Names and searchers are appended together, keeping index i of nameList matched to index
		// i of searcherList, as MultiSearchQuery expects.
		for (int i = 0; i < collectionNames.length; i++) {
			SearchCollection collection = null;

			Throwable error = null;
			try {
				collection = reg.getCollection(collectionNames[i]);
			} catch (Throwable ex) {
				error = ex;
			}
			// A name that can't be resolved, or whose lookup throws, is logged as fatal and
			// skipped instead of failing the whole search.
			if (collection == null) {
				sink.log(SearchLogSink.FATAL, "Collection \"" + collectionNames[i] + "\" not available in service " + reg, error);
				continue;
			}

			// The set stops a collection reached twice, including through cycles of nested
			// composites, from being searched twice.
			if (!scannedCollections.contains(collection)) {
				if (collection instanceof MultiCollection) {
					final MultiCollection mc = (MultiCollection) collection;
					collectSearchables(mc.getCollectionNames(), nameList, searcherList, reg, scannedCollections, sink);
				} else if (collection instanceof CollectionSearcher2) {
					final CollectionSearcher2 cs = (CollectionSearcher2) collection;
					// Opened first, as createQuery would, since the settings are read before it.
					cs.isAvailable(false);

					// Reduce cost of query:
					if (cs.getIndexSettings().hasOption(16L) && searcherList.size() >= 3) {
						sink.log(SearchLogSink.WARNING, "Ignoring collection: " + (cs).getDescription(), null);
						continue; // skip it
					}
					nameList.add(collection.getName());
					searcherList.add(collection.createQuery(reg, sink));
				} else {
					sink.log(SearchLogSink.FATAL, "Unsupported collection type: " + collection.getClass(), null);
				}
				scannedCollections.add(collection);
			}
		}
	}
}
