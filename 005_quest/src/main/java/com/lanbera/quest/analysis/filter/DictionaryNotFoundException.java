package com.lanbera.quest.analysis.filter;

import java.io.IOException;

/**
 * Thrown when the terms file of a dictionary cannot be found.
 */
public class DictionaryNotFoundException extends IOException
{
	public DictionaryNotFoundException(String name)
	{
		super(name);
	}
}
