/*
 * Reads characters from a Reader through a 1024-char buffer and returns each maximal run of token
 * characters as a token, by default any run of non-whitespace. Subclasses change what counts as a
 * token character and how each is normalized through the two hook methods, while next stays fixed.
 */
package com.lanbera.quest.analysis.tokenizer;

import com.lanbera.quest.analysis.LoggingFilter;
import com.lanbera.quest.Token;

import java.io.IOException;
import java.io.Reader;

/**
 * A simple token splitter on whitespace.
 * 
 */
public class WhitespaceTokenizer extends LoggingFilter {

    /**
     * The text to tokenize.
     */
    private Reader input;

    /**
     * Count of characters consumed from the reader; it is advanced before each character is
     * examined, so a token's start is offset minus one.
     */
    private int offset = 0;

    private int bufferPos = 0;

    private int bufferLen = 0;

    /**
     * A run longer than 255 characters is split: the first 255 form one token and the rest starts
     * the next call.
     */
    private final char[] tokenBuffer = new char[255]; // max token size

    private final char[] readBuffer = new char[1024*1];

    /**
     * Creates a new WhitespaceTokenizer object.
     * 
     * @param input
     */
    public WhitespaceTokenizer(Reader input) {
        this.input = input;
    }

    protected boolean isTokenChar(char ch) {
        return !Character.isWhitespace(ch);
    }

    protected char normalize(char ch) {
        return ch;
    }

    @Override
    public final Token next() throws IOException {
        int termBufferPos = 0;
        // For "ab  cd" the tokens are "ab" at 0-2 and "cd" at 4-6; the whitespace character that
        // ends a token is consumed along with it.
        int start = offset;
        for (;;) {
            offset++;
            if (bufferPos >= bufferLen) {
                bufferLen = input.read(readBuffer);
                bufferPos = 0;
            }
            // At end of input a pending token is still returned; a call returns null only when
            // nothing was collected.
            if (bufferLen == -1) {
                if (termBufferPos > 0) {
                    break;
                }
                return null;
            }
            final char ch = readBuffer[bufferPos++];
            if (isTokenChar(ch)) { // if it's a token char
                if (termBufferPos == 0) { // start of token
                    start = offset - 1;
                }

                tokenBuffer[termBufferPos++] = normalize(ch);

                if (termBufferPos == tokenBuffer.length) {
                    break;
                }
            } else if (termBufferPos > 0) {
                break;
            }
        }

        return createToken(new String(tokenBuffer, 0, termBufferPos), start,
                start + termBufferPos);
    }

    /**
     * @see LoggingFilter#close()
     */
    @Override
    public void close() throws IOException {
        input.close();
        super.close();
    }
}
