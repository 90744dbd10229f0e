package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.analysis.AbstractTokenFilter;
import com.lanbera.quest.TokenStream;

/**
 * Filter out case sensitivity by folding all letters to upper case.
 * 
 */
public class ToUpperCaseFilter extends AbstractTokenFilter {

    public ToUpperCaseFilter(TokenStream input) {
        super(input);
    }

    @Override
    protected String transform(String text) {
        // This uses the default locale and can change the length, for example "ß" becomes "SS".
        return text.toUpperCase();
    }

}
