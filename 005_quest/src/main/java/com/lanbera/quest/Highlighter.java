package com.lanbera.quest;

import java.io.IOException;

import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;

/**
 * Marks the query terms in a text, analyzed by a token stream of this package.
 */
public class Highlighter extends org.apache.lucene.search.highlight.Highlighter
{
	public Highlighter(SimpleHTMLFormatter formatter, DefaultEncoder encoder, QueryScorer scorer)
	{
		super(formatter, encoder, scorer);
	}

	/**
	 * The best fragment of the text with the terms marked, or null when no term is found.
	 */
	public String getBestFragment(TokenStream tokens, String text) throws IOException, InvalidTokenOffsetsException
	{
		return getBestFragment(new LuceneTokenStream(tokens), text);
	}
}
