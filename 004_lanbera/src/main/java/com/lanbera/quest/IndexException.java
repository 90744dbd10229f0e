package com.lanbera.quest;

/**
 * Raised when a document cannot be indexed or an index cannot be built or read.
 */
public class IndexException extends Exception
{
	public IndexException (String message)
	{
		super (message) ;
	}
}
