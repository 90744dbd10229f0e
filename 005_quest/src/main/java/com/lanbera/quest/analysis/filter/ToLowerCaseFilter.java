package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.analysis.AbstractTokenFilter;
import com.lanbera.quest.TokenStream;

/**
 * Filter out case sensitivity by folding all letters to lower case.
 * 
 */
public class ToLowerCaseFilter extends AbstractTokenFilter {

    public ToLowerCaseFilter(TokenStream input) {
        super(input);
    }

    @Override
    protected String transform(String text) {
        // This uses the default locale, so the result can depend on the platform, for example a
        // Turkish locale maps "I" to dotless "ı".
        return text.toLowerCase();
    }

}
