package com.lanbera.quest.search;

import com.lanbera.quest.HighlightRequest;
import com.lanbera.quest.Query;

/**
 * What a search result needs to know about one searched collection: its name, its description,
 * the query as run on it and the highlight requests for its hit pages.
 */
public class CollectionResult
{
	/** Name of the collection; results keep one entry per name. */
	public String name;
	/** Description of the collection, shown where it is listed. */
	public String location;
	/** Estimated cost of searching the collection. */
	public long cost;
	/** The query as rewritten for the collection. */
	public Query query;
	public HighlightRequest[] highlightRequests;

	public CollectionResult(String name, String description, long cost)
	{
		this.name = name;
		this.location = description;
		this.cost = cost;
	}

	public String getCollectionId()
	{
		return name;
	}

	public HighlightRequest[] getHighlightRequests()
	{
		return highlightRequests;
	}
}
