package com.lanbera.quest.analysis;

import com.lanbera.quest.Token;
import com.lanbera.quest.TokenStream;

import java.io.IOException;

/**
 * Filter implements token stream whose text
 * is filtered as a result of a transformation
 * given by the <code>transform()</code>
 * method.
 *
 */
public abstract class AbstractTokenFilter extends LoggingFilter {
    protected TokenStream input;
    protected boolean saveOriginal = false;
    protected Token saved = null;
    protected String filterType = TokenTypes.WORD;
    protected String replacementType = TokenTypes.STOP_TERM;

    public AbstractTokenFilter(TokenStream in) {
        this.input = in;
    }

    /**
     * Closes the wrapped stream before this one.
     */
    @Override
    public void close() throws IOException {
        input.close();
        super.close();
    }

    /**
     * A token queued in saved is returned before reading more input.
     */
    @Override
    public Token next() throws IOException {
        Token result;
        if (saved != null) {
            result = saved;
            saved = null;
            return result;
        }
        // Read the next token.
        Token t = input.next();
        if (t == null) return null;
        Token t1 = filter(t);
        // This is a reference check, because filter returns the same object when nothing changed.
        if (t1 != t) {
            logTokenChange(t, t1);
            if (saveOriginal) {
                String t0text = t.getText();
                String t1text = t1.getText();
                if (t0text != null && t1text != null && !t0text.equals(t1text)) {
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("Saving original input token for: " + t);
                    }
                    // Return the original token and queue the filtered one at the same position.
                    saved = t1;
                    t1 = t;
                    // The filtered token shares the original's position, so both occupy one slot.
                    saved.setPositionIncrement(0);
                }
            }
        }
        return t1;
    }

    /**
     * Unknown-type tokens are always converted to WORD, whatever filterType is.
     */
    protected Token filter(Token t) {
        if (t.getType() == TokenTypes.UNKNOWN) {
            return convert(t);
        }
        // A filter can be configured to ignore specific token types and return those untouched.
        String type = t.getType();
        // Types are compared by reference, so only the same String instance as filterType matches.
        // A null filterType filters every type.
        if (filterType != null) if (type != filterType) return t;
        String text = t.getText();
        String transformedText = transform(text);
        if (transformedText == null) {
            // Keep the text but mark the token with the replacement type.
            return new Token(text, t.getStartOffset(), t.getEndOffset(), replacementType);
        }
        // Only returning the identical String object keeps the original token. An equal but
        // distinct string yields a new token.
        if (transformedText == text) {
            return t;
        }
        return new Token(transformedText, t.getStartOffset(), t.getEndOffset(), t.getType());
    }

    protected String transform(String text) {
        return text;
    }

    /**
     * Converts a token of unknown type into a filtered word token.
     */
    protected Token convert(Token t) {
        String transformedText = transform(t.getText());
        if (transformedText == null) {
            return new Token(t.getText(), t.getStartOffset(), t.getEndOffset(), replacementType);
        }
        return new Token(transformedText, t.getStartOffset(), t.getEndOffset(), TokenTypes.WORD);
    }

    public boolean isSaveOriginal() {
        return saveOriginal;
    }

    public void setSaveOriginal(boolean saveOriginal) {
        this.saveOriginal = saveOriginal;
    }

    /**
     * Terms holding non-letters, such as numbers or codes, are kept as they are by filters that
     * only suit words.
     */
    protected boolean isProtected(String text) {
        return hasNonLetter(text);
    }

    /**
     * Checks if the string has non-letter symbols.
     * (!Character.isLetter(c))
     */
    protected boolean hasNonLetter(String text) {
        int l = text.length();
        for (int i = 0; i < l; ++i) {
            if (!Character.isLetter(text.charAt(i))) return true;
        }
        return false;
    }
}
