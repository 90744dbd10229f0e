package com.lanbera.quest.search;

import com.lanbera.quest.Occur;

/**
 * This is a search query that is presented as a simple string
 */
public interface QueryRequest
{
	/**
	 * Title of the query, as given when it was created.
	 */
	public String getTitle();
	
	/**
	 * Get the boolean condition for the sub-query 
	 */
	public Occur getOccur();
	
	/**
	 * True if the query has been marked as done
	 */
	public boolean isDone();
}
