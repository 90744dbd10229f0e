/*
 * Tokenizes a string with the java.text word break iterator for a given locale, returning every
 * segment between consecutive boundaries as a token with its offsets, including segments of spaces
 * or punctuation.
 */
package com.lanbera.quest.analysis.tokenizer;

import com.lanbera.quest.analysis.AnalyzerException;
import com.lanbera.quest.analysis.TextSource;
import com.lanbera.quest.Token;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.Locale;

/**
 * A very simple locale aware tokenizer.
 * 
 */
public class WordBreakIteratorBasedTokenizer extends TextSource {

    protected BreakIterator breakIterator;
    
    /**
     * The text to tokenize.
     */
    protected String text;
    
    protected int start;
    
    protected int end;
    
    protected int previousStart;
    
    protected int previousEnd;    

    /**
     * Creates a new WordBreakIteratorBasedTokenizer object. 
     * @param text 
     * @param locale 
     * 
     */
    public WordBreakIteratorBasedTokenizer( String text, Locale locale) {
        super(text);        
        // Each tokenizer creates its own iterator, so no iterator state is shared between
        // tokenizers.
        this.breakIterator = BreakIterator.getWordInstance(locale);
        try {
            prepareText(getContent());
        } catch (IOException iox) {
            throw new AnalyzerException(iox);
        }
    }

    protected void prepareText( String newText) {
        text = newText;
        breakIterator.setText(text);
        start = breakIterator.first();
        end = breakIterator.next();        
    }

    @Override
    public Token next() {
        // DONE (-1) from the iterator marks the end; empty text has only the boundary 0, so no
        // token is returned.
        if (end == -1) {
            return null;
        }
        
        String word = text.substring(start, end);
        Token token = createToken(word, start, end);
        previousStart = start;
        // previousStart and previousEnd keep the span just returned, and the old end becomes the
        // new start, so tokens are contiguous.
        start = previousEnd = end;
        end = breakIterator.next();
        return token;
    }    
}
