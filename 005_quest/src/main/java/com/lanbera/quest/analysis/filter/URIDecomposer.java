/*
 * Breaks a URI token into parts and passes each cleaned part to addBigrams as a new token with
 * offsets 0 and 0.
 */
package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.Token;
import com.lanbera.quest.TokenStream;

import java.util.StringTokenizer;

/**
 * Splits lower cased URIs on '/', ':' and '\' and decomposes each part,
 * keeping only letters, digits, '.' and '!'.
 */
public class URIDecomposer extends DecomposerFilter {

    public URIDecomposer(TokenStream input) {
        super(input);
    }

    @Override
    protected void decompose(Token t) {
        final String uriStr = t.getText().toLowerCase();
        // Delimiters are not returned, and runs of them produce no empty parts.
        StringTokenizer st = new StringTokenizer(uriStr, "/:\\", false);
        while (st.hasMoreTokens()) {
            final String term = stripNonTokenChars(st.nextToken());
            addBigrams(new Token(term, 0, 0));
        }
    }

    protected String stripNonTokenChars(String term) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, n = term.length(); i < n; i++) {
            final char ch = term.charAt(i);
            if (Character.isLetterOrDigit(ch) || ch == '.' || ch == '!') {
                buf.append(ch);
            }
        }
        return buf.toString();
    }

}
