package com.lanbera.quest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Per-resource state handed to a ResourceProcessor. HtmlIndexHandler opens the stream, adds
 * weighted field values, and calls finish last.
 */
public interface ParseContext
{
	void addField (String targetField, String exactValue, int weight)
		throws IOException, IndexException ;

	void addFieldById (int fieldId, String exactValue, int weight) throws
		IOException, IndexException ;

	int getFieldCount (String targetField) throws IndexException ;

	void finish () throws IOException, IndexException ;

	Object getAttribute (String name) ;

	/**
	 * Returns the document that will receive data like fields and content.
	 * @return The document that will receive data like fields and content.
	 */
	Document getSink () ;

	long getLongValue (String name) ;

	String getUrl () ;

	/**
	 * Opens the resource being indexed and returns it as an input stream.
	 * @return Input stream to the resource being indexed.
	 * @throws IOException If there's a problem opening the resource as a
	 * stream.
	 */
	InputStream openStream () throws IOException ;

	/**
	 * Returns the resource being indexed as a file.
	 * @return The resource being indexed as a file.
	 */
	File getFile () ;
}
