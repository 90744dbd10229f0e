package com.lanbera.quest.analysis;

import com.lanbera.quest.Token;
import com.lanbera.quest.TokenStream;

import java.io.IOException;
import java.io.Reader;

/**
 * A helper token stream which returns whole contents of a reader as a single token.
 */
public class ReaderTokenStream extends TokenStream {

	private Reader reader;

	public ReaderTokenStream(Reader reader) {
		super();
		this.reader = reader;
	}

	/**
	 * Returns whole contents of the reader as a single token.
	 */
	public Token next() throws IOException {
		// The reader is cleared after the first call, so the stream yields exactly one token,
		// which may have empty text, and then null.
		if (reader == null)
			return null;

		StringBuffer text = new StringBuffer();
		char[] buf = new char[256];
		int count;
		while ((count = reader.read(buf)) != -1)
			text.append(buf, 0, count);

		reader.close();
		reader = null;

		// Offsets run from 0 to the length of the text that was read.
		return new Token(text.toString(), 0, text.length(), TokenTypes.UNKNOWN);
	}

	/**
	 * Closes the reader only if next has not already consumed and closed it.
	 */
	public void close() throws IOException {
		super.close();
		if (reader != null) {
			reader.close();
			reader = null;
		}
	}
}
