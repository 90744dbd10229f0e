package com.lanbera.quest;

/**
 * Thrown when a query would expand into more clauses than BooleanQuery.getMaxClauseCount().
 */
public class TooManyClausesException extends RuntimeException
{
	public TooManyClausesException()
	{
		super("maxClauseCount is set to " + BooleanQuery.getMaxClauseCount());
	}
}
