package com.lanbera.quest.analysis;

/**
 * Static definitions of common token types.
 */
public interface TokenTypes {

	///// FILTER RELATED TYPES //////

	/**
	 * Means, the filter that produced given token does not care about its type.
	 */
	public static final String UNKNOWN = "UNKNOWN".intern();

	/**
	 * Token corresponding to a word.
	 */
	public static final String WORD = "WORD".intern();

	/**
	 * Token corresponding to whitespace.
	 */
	public static final String WHITESPACE = "WS".intern();

	/**
	 * Token corresponding to end of sentence.
	 */
	public static final String END_OF_SENTENCE = "EOS".intern();

	/**
	 * Token corresponding to end of paragraph. Paragraphs are indented text,
	 * but may be actually any block unit.
	 */
	public static final String END_OF_PARAGRAPH = "EOP".intern();

	/**
	 * Token corresponding to end of text stream.
	 */
	public static final String END_OF_FILE = "EOF".intern();

	/**
	 * Token corresponding to a common, very frequent term.
	 */
	public static final String STOP_TERM = "STOP".intern();

	/**
	 * Token of any other kind, e.g. punctuation.
	 */
	public static final String OTHER = "OTHER".intern();

}
