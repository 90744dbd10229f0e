/*
 * Splits a string into words on whitespace and common punctuation, so "a.b, c" yields a, b and c,
 * and hands them out one at a time through next and hasNext.
 */
package com.lanbera.quest;

import java.util.StringTokenizer;

public class WordTokenizer implements ValueIterator {

    private static final String DELIMITERS = " \t,;.\\[]{}():?><#@!$%^&*+=~|\r\n";

    private StringTokenizer tokenizer;

    /**
     * Leaves the tokenizer null, so init must run before next or hasNext.
     */
    public WordTokenizer() {}
    
    public WordTokenizer(String contents) {
    	tokenizer = new StringTokenizer(contents, DELIMITERS);
    }

    public WordTokenizer(String contents, String delimiters) {
        // A null delimiter set falls back to DELIMITERS.
        if (delimiters == null) {
            delimiters = DELIMITERS;
        }
        tokenizer = new StringTokenizer(contents, delimiters);
    }

    public void init(String contents, String delimiters) {
        String delim = delimiters;
        if (delim == null) {
            delim = DELIMITERS;
        }
        tokenizer = new StringTokenizer(contents, delim);
    }

	/**
	 * @see com.lanbera.quest.ValueIterator#next()
	 */
	public String next() {
		// Throws NoSuchElementException once the tokens run out, so check hasNext first.
		return tokenizer.nextToken();
	}

	/**
	 * @see com.lanbera.quest.ValueIterator#hasNext()
	 */
	public boolean hasNext() {
		return tokenizer.hasMoreTokens();
	}
}
