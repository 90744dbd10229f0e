package com.lanbera.quest;

/**
 * Names of the fields the searcher adds to a found document, and of the stored keys.
 */
public interface FieldKeys
{
	/** Name of the collection a document belongs to. */
	public static final String COLLECTION = "collection";
	/** 1-based rank of the hit within the results. */
	public static final String RANK = "rank";
	/** Text fragments around the query terms. */
	public static final String SNIPPET = "snippet";
	/** Title with the query terms marked. */
	public static final String TITLE_HIGHLIGHT = "title_hl";
	public static final String ID = "id";
}
