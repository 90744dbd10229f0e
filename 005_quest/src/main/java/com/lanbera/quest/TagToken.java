package com.lanbera.quest;

/**
 * A piece of a tag read by HtmlTagParser. Kind 0 or 1 is a name, 2 a quoted value and 3 an "=".
 */
class TagToken
{
	final HtmlTagParser parser;
	final String text;
	final int kind;

	TagToken(HtmlTagParser parser, String text, int kind)
	{
		this.parser = parser;
		this.text = text;
		this.kind = kind;
	}

	public String toString()
	{
		return text;
	}
}
