package com.lanbera.quest;

import java.io.IOException;

/**
 * Runs queries and fetches the found documents.
 */
public abstract class Searcher implements Searchable
{
	/**
	 * The n best documents matching the query that the filter (may be null) lets through.
	 */
	public abstract TopDocs search(Query query, Filter filter, int n) throws IOException;

	public abstract Document doc(int docId) throws IOException;

	/** The number of document numbers: one above the highest. */
	public abstract int maxDoc();

	/** Tells how the score of the document came about. */
	public abstract Object explain(Query query, int docId) throws IOException;

	public abstract void setSimilarity(Similarity similarity);

	public abstract void close();
}
