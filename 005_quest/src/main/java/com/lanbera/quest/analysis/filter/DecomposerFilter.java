package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.Token;
import com.lanbera.quest.TokenStream;
import com.lanbera.quest.analysis.LoggingFilter;
import com.lanbera.quest.analysis.TokenTypes;

import java.io.IOException;
import java.util.LinkedList;

/**
 * A convenient base class for filters which decompose tokens
 * into other tokens, e.g. when decompounding.
 *
 */
public abstract class DecomposerFilter extends LoggingFilter {

	protected TokenStream input;

	/** Tokens produced by the filter */
	private LinkedList pending;

	public DecomposerFilter(TokenStream input) {
		super();
		pending = new LinkedList();
		this.input = input;
	}

	public void close() throws IOException {
		super.close();
		// The input is nulled after closing, so any later next returns null.
		input.close();
		input = null;
		pending.clear();
	}

	/**
	 * Generates several subtokens for given token.
	 * @param token Token whose term needs to be decomposed,
	 *   e.g. compound word to split.
	 * @see #emit
	 * @see #addBigrams
	 */
  protected abstract void decompose(Token token);

	/**
	* Emits a token.
	* To be used to return several tokens out of
	* a single input token, e.g. part of a compounding.
	* @param token Output token.
	*/
	protected void emit(Token token) {
		// Queued tokens are returned in emit order before more input is read.
		pending.add(token);
	}


	/**
	* Adds tokens which contain all 2-letter substrings
	* of the token value -- so called bi-grams --
	* to the pending tokens.
	* @param token Token to split into bi-grams (e.g. compound)
	*/
	protected void addBigrams(Token token) {
		// Produces len-1 bigrams: "abcd" at 10 gives "ab" 10-12, "bc" 11-13, "cd" 12-14.
		String t = token.getText();
		int len = t.length();

		// check token length
		if (len <= 1) {
			// it does not make sense to add bi-grams for 1-letter tokens
			emit(token);
			return;
		}

		// text start position
		int start = token.getStart();

		// loop through substrings of length 2
		for (int i=0; i<len-1; i++) {
			emit(createToken(t.substring(i, i + 2),	start, start + 2));
			start++;
		}
	}

	/**
	 * {@inheritDoc}
	 * Gets tokens from the input, returns tokens which are neither
	 * words nor of unknown type unchanged, and decomposes the rest.
	 */
	public Token next() throws IOException {
		// Input is null only after close.
		if (input == null)
			return null;

		// Loop through tokens until some tokens were produced
		// by the decomposition, or the input is depleted

		while (pending.isEmpty()) {

			// read the next token
			Token token = input.next();

			// check if we're finished
			if (token == null)
				return null;

			String tt = token.getText();
			// Tokens with null text are dropped without logging.
			if (tt == null)
				continue;

			String tokenType = token.getType();
			// Types are compared by reference, which relies on the interned constants in
			// TokenTypes. Other types bypass the queue, which is always empty here, so order is
			// kept.
			if (tokenType != TokenTypes.WORD && tokenType != TokenTypes.UNKNOWN) {
				return token;
			}

			// If decompose emits nothing, the token is dropped and the loop reads the next one.
			decompose(token);

			// The queue was empty before decompose, so it holds only this token's output.
			logTokenDecomposed(token, pending);
		}
		return (Token)pending.removeFirst();
	}
}
