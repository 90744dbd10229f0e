package com.lanbera.quest;

/**
 * Token kinds of the HTML tag lexer (HtmlTagLexer) as shown in parse error messages. The kinds
 * themselves are used as numbers by the parser.
 */
public interface ParserConstants
{
	String[] tokenImage = {
		"<EOF>",
		"<TAG_START>",
		"<DECLARATION_START>",
		"\"<!--\"",
		"<WORD>",
		"<LETTER>",
		"<DIGIT>",
		"<ENTITY>",
		"<SPACE>",
		"<NEWLINE>",
		"<CHARACTER>",
		"<ATTRIBUTE_TEXT>",
		"\"=\"",
		"\"\\'\"",
		"\"\\\"\"",
		"\">\"",
		"<TAG_SPACE>",
		"<QUOTE1_TEXT>",
		"<END_QUOTE1>",
		"<QUOTE2_TEXT>",
		"<END_QUOTE2>",
		"\"-->\"",
		"<COMMENT_TEXT>",
		"<COMMENT_NEWLINE>",
		"<COMMENT_END>",
	} ;
}
