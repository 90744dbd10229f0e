package com.lanbera.quest.analysis.tokenizer;

import com.lanbera.quest.analysis.TextSource;
import com.lanbera.quest.Token;

import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;

/**
 * A simple tokenizer based on java.util.StringTokenizer. Note: this makes first
 * pass over data, then the tokenizer class generates tokens one at at time. In
 * some cases it is necessary to make two passes over the word. For example: in
 * order to repeat or swap tokens in the given string (ab.cd.ed) one has to get
 * all the tokens first. Caveat emptor.
 * 
 */
public class DelimiterBasedTokenizer extends TextSource {

    private StringTokenizer tokenizer;

    private int offset = 0;

    public DelimiterBasedTokenizer(String text, String delimiters)
            throws IOException {
        super(text);
        // Delimiters come back as tokens of their own, so offsets stay contiguous. For example,
        // "ab.cd" with "." gives "ab"[0,2], "."[2,3] and "cd"[3,5].
        tokenizer = new StringTokenizer(getContent(), delimiters, true);
    }

    public DelimiterBasedTokenizer(Reader reader, String delimiters)
            throws IOException {
        super(reader);
        tokenizer = new StringTokenizer(getContent(), delimiters, true);
    }

    @Override
    public Token next() {
        if (tokenizer == null) {
            return null;
        }

        if (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            final int start = offset;
            final int end = start + tok.length();
            // offset grows by every token, delimiters included, so it always equals the end of the
            // last token.
            offset = end;
            return createToken(tok, start, end);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // After close(), next() returns null.
        tokenizer = null;
    }
}
