/*
 * Splits text into the segments between consecutive boundaries of an ICU rule based break iterator
 * and returns each segment as a token with its character offsets.
 */
package com.lanbera.quest.analysis.tokenizer;

import com.ibm.icu.text.RuleBasedBreakIterator;
import com.lanbera.quest.analysis.AnalyzerException;
import com.lanbera.quest.analysis.TextSource;
import com.lanbera.quest.Token;

import java.io.IOException;

/**
 * 
 * A tokenizer driven by an ICU rule based break iterator.
 * 
 */
public class RuleBasedTokenizer extends TextSource {

    /**
     * Owned by this tokenizer: setText and next move its position, so it must not be shared with
     * another tokenizer.
     */
    protected RuleBasedBreakIterator breakIterator;

    /**
     * The text to tokenize.
     */
    protected String text;

    protected int start;

    protected int end;

    /**
     * previousStart and previousEnd hold the span of the token returned last.
     */
    protected int previousStart;

    protected int previousEnd;

    /**
     * Creates a new RuleBasedTokenizer object.
     * 
     */
    public RuleBasedTokenizer(String input, RuleBasedBreakIterator breakIterator) {
        super(input);
        this.breakIterator = breakIterator;
        try {
            prepareText(getContent());
        } catch (IOException iox) {
            throw new AnalyzerException(iox);
        }
    }

    protected void prepareText(String newText) {
        text = newText;
        breakIterator.setText(text);
        // For empty text first returns 0 and next returns DONE (-1), so next yields no token.
        start = breakIterator.first();
        end = breakIterator.next();
    }

    @Override
    public Token next() {
        if (end == -1) {
            return null;
        }

        // No segment is skipped, whatever it holds, because the rule status of the boundary is
        // never checked.
        String word = text.substring(start, end);
        Token token = createToken(word, start, end);
        previousStart = start;
        // The current end becomes the next start, so tokens are contiguous; for "ab cd" with word
        // rules the spans are 0-2, 2-3 and 3-5.
        start = previousEnd = end;
        end = breakIterator.next();
        return token;
    }

    /**
     * @see TextSource#close()
     */
    @Override
    public void close() throws IOException {
        super.close();
    }
}
