package com.lanbera.quest;

/**
 * Names of the document fields an index holds.
 */
public interface FieldNames
{
	/** The text of the document, searched when a query names no field. */
	public static final String DEFAULT = "body";
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	public static final String NAME = "name";
	/** Lowercased file type, such as "html" or "txt". */
	public static final String FILE_TYPE = "filetype";
	public static final String ENCODING = "encoding";
	/** Location of the document. */
	public static final String URI = "uri";
}
