package com.lanbera.quest;

/**
 * Marks highlighted text with the given tags.
 */
public class SimpleHTMLFormatter extends org.apache.lucene.search.highlight.SimpleHTMLFormatter
{
	public SimpleHTMLFormatter(String preTag, String postTag)
	{
		super(preTag, postTag);
	}
}
