package com.lanbera.quest.content;

/**
 * Abstract base with a static counter and lock shared by every subclass; isClosed returns false
 * here.
 */
public abstract class CounterBase
	{
	protected static long counter=0;
	protected static Object lock=new Object();
	public boolean isClosed()
		{
		return false;
		}
	}
