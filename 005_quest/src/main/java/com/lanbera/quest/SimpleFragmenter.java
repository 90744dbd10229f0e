package com.lanbera.quest;

/**
 * Breaks text into fragments of about the given number of characters.
 */
public class SimpleFragmenter extends org.apache.lucene.search.highlight.SimpleFragmenter
{
	public SimpleFragmenter(int fragmentSize)
	{
		super(fragmentSize);
	}
}
