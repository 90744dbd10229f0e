/*
 * Strips leading and trailing characters up to U+0020 from each term with String.trim; a term made
 * only of such characters becomes empty.
 */
package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.analysis.AbstractTokenFilter;
import com.lanbera.quest.TokenStream;

/**
 * Removes leading and trailing whitespace from terms.
 * 
 */
public class TrimFilter extends AbstractTokenFilter {

    public TrimFilter(TokenStream input) {
        super(input);
    }

    @Override
    protected String transform(String text) {
        return text.trim();
    }

}
