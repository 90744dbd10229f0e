package com.lanbera.quest.search;

import com.lanbera.quest.PropertySource;
import com.lanbera.quest.Searcher;

/**
 * Represents all types of data collection that can be located by the search system.
 */
public abstract class SearchCollection {
	private String name;
	private String description;
	/**
	 * Being transient, the config is not serialized.
	 */
	protected transient PropertySource config;

	/**
	 * Creates new collection.
	 */
	protected SearchCollection(final String name, final String desc, final PropertySource config) {
		this.name = name;
		this.description = desc;
		this.config = config;
	}

	/**
	 * The base class always reports itself available.
	 */
	boolean isAvailable(boolean shallCheck) throws SearchException {
		return true;
	}

	public void close() {
	}

	/**
	 * Unique name of collection within system.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Short description of collection contents.
	 */
	public String getDescription() {
		return this.description;
	}

	protected PropertySource getConfig() {
		return this.config;
	}

	/**
	 * Estimated cost of querying collection.
	 */
	protected abstract long getCost();

	/**
	 * Creates Searcher implementation suitable for handling query requests in search context that it is registered (or
	 * passed a parameter).
	 * 
	 * @param reg
	 *            Search registry where this collection is registered.
	 * @param log
	 *            message sink
	 */
	protected abstract Searcher createQuery(SearchRegistry reg, SearchLogSink log) throws SearchException;
}
