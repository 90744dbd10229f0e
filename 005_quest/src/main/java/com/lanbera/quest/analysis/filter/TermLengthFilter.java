/*
 * Passes a term unchanged when its length lies in the inclusive range minLength to maxLength
 * (defaults 1 and Integer.MAX_VALUE) and returns null otherwise. An out-of-range term is still
 * kept when allowCJKChars is true and CJKDecomposer reports its first character as CJK.
 */
package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.analysis.AbstractTokenFilter;
import com.lanbera.quest.TokenStream;

/**
 * Filters out terms based on their minimum and maximum length.
 * 
 */
public class TermLengthFilter extends AbstractTokenFilter {

    private int maxLength = Integer.MAX_VALUE;

    private int minLength = 1;

    private boolean allowCJKChars = true;

    public TermLengthFilter(TokenStream input) {
        super(input);
    }

    @Override
    protected String transform(String text) {

        final int textLen = text.length();
        // With minLength 2, a one-character term such as "x" returns null, while a single CJK
        // character is kept.
        if (textLen < minLength) {
            return acceptIfCJK(text);
        }
        if (textLen > maxLength) {
            return acceptIfCJK(text);
        }
        return text;
    }

    /**
     * An empty term is rejected even with CJK allowed, since it has no first character to test;
     * only the first character is checked.
     */
    private String acceptIfCJK(String text) {
        if (allowCJKChars && text.length() > 0) {
            if (CJKDecomposer.isCJKChar(text.charAt(0))) {
                return text;
            }
        }

        return null;
    }

    public void setMaxAllowedTermLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinAllowedTermLength(int minLength) {
        this.minLength = minLength;
    }

    public void setAllowCJKChars(boolean allowCJKChars) {
        this.allowCJKChars = allowCJKChars;
    }

}
