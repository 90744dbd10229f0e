package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.analysis.AbstractTokenFilter;
import com.lanbera.quest.TokenStream;

/**
 * Removes zero characters, control characters and private use characters
 * from the token stream.
 * 
 */
public class RemoveZeroCharFilter extends AbstractTokenFilter {

    /**
     * Only the input stream is kept; the filtering happens in transform().
     */
    public RemoveZeroCharFilter(TokenStream input) {
        super(input);
    }

    @Override
    protected String transform(String text) {
        // buf stays null until the first character to remove, so text with nothing to remove is
        // returned as is, without a copy.
        StringBuffer buf = null;
        for (int i = 0, n = text.length(); i < n; i++) {
            final char ch = text.charAt(i);
            final int chType = Character.getType(ch);
            if (ch == 0 || (chType == Character.PRIVATE_USE)
                    || (chType == Character.CONTROL)) {
                // Found a zero char, a control or a private use character
                if (buf == null) {
                    // Create a modified string so that we could remove all
                    // these weird characters.
                    buf = new StringBuffer();
                    buf.append(text.substring(0, i));
                }
            } else if (buf != null) {
                buf.append(ch);
            }
        }
        if (buf != null) {
            // If there was mischief substitute the string with a copy that has
            // all garbage characters cut off
            return buf.toString();
        }

        return text;
    }

}
