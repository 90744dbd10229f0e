package com.lanbera.quest;

import com.lanbera.quest.i18n.AccentFolder;

import java.io.IOException;

/**
 * Removes diacritical marks from the text of each token of its input.
 */
public class AccentStripper extends TokenStream
{
	private TokenStream input;

	public AccentStripper(TokenStream input)
	{
		this.input = input;
	}

	public Token next() throws IOException
	{
		Token t = input.next();
		if(t == null)
			return null;
		String folded = AccentFolder.fold(t.getText());
		if(folded.equals(t.getText()))
			return t;
		Token result = new Token(folded, t.getStartOffset(), t.getEndOffset(), t.getType());
		result.setPositionIncrement(t.getPositionIncrement());
		result.setWeight(t.getWeight());
		return result;
	}

	public void close() throws IOException
	{
		input.close();
	}
}
