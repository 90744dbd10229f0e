package com.lanbera.quest.content;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the content of a document again, so it can be read in another encoding.
 */
public interface StreamProvider
{
	public InputStream openStream() throws IOException;

	/** The encoding to try when the current one is not supported, or null. */
	public String getAlternativeEncoding();
}
