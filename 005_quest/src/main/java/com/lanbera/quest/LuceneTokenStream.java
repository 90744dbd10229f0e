package com.lanbera.quest;

import java.io.IOException;

import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * Hands the tokens of a token stream of this package on to Lucene, which indexes and highlights
 * with its own token streams.
 */
public final class LuceneTokenStream extends org.apache.lucene.analysis.TokenStream
{
	private final TokenStream input;
	private final TermAttribute termAtt;
	private final OffsetAttribute offsetAtt;
	private final PositionIncrementAttribute posAtt;
	private final TypeAttribute typeAtt;

	public LuceneTokenStream(TokenStream input)
	{
		this.input = input;
		termAtt = (TermAttribute)addAttribute(TermAttribute.class);
		offsetAtt = (OffsetAttribute)addAttribute(OffsetAttribute.class);
		posAtt = (PositionIncrementAttribute)addAttribute(PositionIncrementAttribute.class);
		typeAtt = (TypeAttribute)addAttribute(TypeAttribute.class);
	}

	public boolean incrementToken() throws IOException
	{
		clearAttributes();
		Token t = input.next();
		if(t == null)
			return false;
		termAtt.setTermBuffer(t.getText());
		offsetAtt.setOffset(t.getStartOffset(), t.getEndOffset());
		posAtt.setPositionIncrement(t.getPositionIncrement());
		typeAtt.setType(t.getType());
		return true;
	}

	public void close() throws IOException
	{
		input.close();
	}
}
