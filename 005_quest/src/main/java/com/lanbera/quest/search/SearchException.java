/*
 * Search-layer exception that carries a numeric id, optionally with a cause or a detail string,
 * all passed straight to AnalyzerConfigException.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.AnalyzerConfigException;

/**
 * Generic exception for a search collection 
 */
public class SearchException extends AnalyzerConfigException 
{
	public SearchException(int exceptionId)
	{ super(exceptionId); }

	public SearchException(int exceptionId, Throwable nestedException) 
	{ super(exceptionId, nestedException); }

	public SearchException(int exceptionId, String detail) 
	{ super(exceptionId, detail); }
}
