package com.lanbera.quest;

/**
 * Splits a field value into tokens. HtmlIndexHandler calls init once, then calls next while
 * hasNext is true.
 */
public interface ValueIterator
{
	/**
	 * Initializes the iterator with the value from which items are to be
	 * extracted.
	 * @param value Value from which items are to be extracted.
	 * @param arg Argument passed to the iterator to guide item extraction.
	 */
	void init (String value, String arg) ;

	/**
	 * Retrieves successive items.
	 * @return Successive items extracted from the supplied source.
	 */
	String next () ;

	/**
	 * Tests whether there are more items available.
	 * @return <code>true</code> if the iterator has more items; otherwise
	 * <code>false</code>.
	 */
	boolean hasNext () ;
}
