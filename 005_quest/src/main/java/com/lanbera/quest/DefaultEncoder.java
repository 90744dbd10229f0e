package com.lanbera.quest;

/**
 * Leaves highlighted text as it is.
 */
public class DefaultEncoder extends org.apache.lucene.search.highlight.DefaultEncoder
{
	public DefaultEncoder()
	{
	}
}
