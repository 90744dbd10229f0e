package com.lanbera.quest;

import java.io.IOException;

/**
 * Something a query can be run on.
 */
public interface Searchable
{
	/**
	 * Expands the query against the searched index(es).
	 */
	public Query rewrite(Query query) throws IOException;
}
