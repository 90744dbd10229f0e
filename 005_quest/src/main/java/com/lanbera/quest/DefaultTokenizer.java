package com.lanbera.quest;

import com.lanbera.quest.analysis.tokenizer.WhitespaceTokenizer;

import java.io.Reader;

/**
 * Splits text into runs of letters and digits. DictionaryFilterFactory uses it for the terms of a
 * dictionary and initializes it with the dictionary filter's parameters; those concern the filter,
 * so the setters for them leave the tokenizer as it is.
 */
public class DefaultTokenizer extends WhitespaceTokenizer
{
	public DefaultTokenizer(Reader input)
	{
		super(input);
	}

	protected boolean isTokenChar(char ch)
	{
		return Character.isLetterOrDigit(ch);
	}

	public void setTermsFile(String file)
	{
	}

	public void setTermsList(String list)
	{
	}

	public void setAllowMatches(String allow)
	{
	}

	public void setSaveOriginal(String save)
	{
	}
}
