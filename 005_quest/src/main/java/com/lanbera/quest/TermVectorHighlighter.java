package com.lanbera.quest;

import java.io.IOException;

import org.apache.lucene.search.vectorhighlight.FastVectorHighlighter;
import org.apache.lucene.search.vectorhighlight.FieldQuery;

/**
 * Takes text fragments around the query terms from the term vectors (with positions and offsets)
 * of a stored field.
 */
public class TermVectorHighlighter
{
	private final FastVectorHighlighter highlighter;

	public TermVectorHighlighter(boolean phraseHighlight, boolean fieldMatch)
	{
		highlighter = new FastVectorHighlighter(phraseHighlight, fieldMatch);
	}

	public FieldQuery prepare(Query query)
	{
		return highlighter.getFieldQuery(query.toLucene());
	}

	/**
	 * Up to maxFragments fragments of about fragmentSize characters, best first; none when the
	 * field holds no query term.
	 */
	public String[] getBestFragments(FieldQuery query, IndexReader reader, int docId, String field, int fragmentSize, int maxFragments) throws IOException
	{
		String[] fragments = highlighter.getBestFragments(query, reader.reader, docId, field, fragmentSize, maxFragments);
		if(fragments == null)
			return new String[0];
		return fragments;
	}
}
