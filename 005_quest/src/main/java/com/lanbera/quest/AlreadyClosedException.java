package com.lanbera.quest;

/**
 * Thrown when an object is used after it has been closed.
 */
public class AlreadyClosedException extends IllegalStateException
{
	public AlreadyClosedException(String message)
	{
		super(message);
	}
}
