/*
 * Splits a query string into a list of QueryElement items and stores them in the Vector it
 * extends. Plain runs of text become 'T' elements and quoted text becomes one '"' element. A '^'
 * or '~', when allowed, takes the digits after it as a '^' or '~' element. Each parenthesis and
 * each single whitespace character becomes its own element, and whitespace is stored as 'S'. An
 * unclosed quote throws QueryException with status 404.
 */
package com.lanbera.quest;

import java.util.Vector;

class QueryTokenizer
        extends Vector {
    /**
     * Example with boost allowed: "foo^2 bar" gives T "foo", ^ "2", S, T "bar"; with allowBoost
     * false the '^' is just part of the term "foo^2". An empty string gives no elements.
     */
    QueryTokenizer(final String pString, final boolean allowBoost, final boolean allowFuzz)
            throws QueryException {
        int pos = 0, len = pString.length();
        SCAN:
        while (pos < len) {
            int nextWhite, nextQuote, nextLeft, nextRight, nextBoost, nextFuzz;
            int nextStop;
            String tokenStr = null;
            char opCode = 0;

            nextLeft = pString.indexOf('(', pos);
            nextRight = pString.indexOf(')', pos);
            nextWhite = findWhitespace(pString, pos);
            nextQuote = pString.indexOf('\"', pos);
            nextBoost = allowBoost ? pString.indexOf('^', pos) : -1;
            nextFuzz = allowFuzz ? pString.indexOf('~', pos) : -1;
            // nextStop is the nearest stop character at or after pos, or -1 when none is left; a
            // disabled boost or fuzz marker passes -1 and so never stops a term.
            nextStop = minIndex(nextWhite, nextQuote, nextLeft, nextRight, nextBoost, nextFuzz);
            // No stop character remains, so the rest of the string is the last term.
            if (nextStop == -1) {
                tokenStr = pString.substring(pos);
                addElement(new QueryElement('T', tokenStr));
                break;
            } else if (nextStop == pos) {
                opCode = pString.charAt(nextStop);
            } else {
                tokenStr = pString.substring(pos, nextStop);
                opCode = pString.charAt(nextStop);
            }
            // pos moves past the stop character, so the loops below read what follows it.
            pos = nextStop + 1;
            if (tokenStr != null) {
                addElement(new QueryElement('T', tokenStr));
            }
            if (opCode == '\0') {
                continue SCAN;
            } else if (opCode == '\"') {
                // Everything up to the next quote is copied as is, including spaces, parentheses,
                // '^' and '~'; there is no escape character, so a quote always ends the phrase.
                StringBuffer buf = new StringBuffer();
                PHRASE:
                while (true) {
                    char cc;
                    if (pos >= len) {
                        throw new QueryException(404);
                    }
                    cc = pString.charAt(pos);
                    pos += 1;
                    if (cc == '\"') {
                        break PHRASE;
                    }
                    buf.append(cc);
                }
                addElement(new QueryElement('\"', buf.toString()));
            } else if (opCode == '^') {
                char cc;
                // Collects digits and dots after '^'; with none, as in "foo^ bar", the element has
                // an empty string.
                StringBuffer buf = new StringBuffer();
                BOOST:
                while (true) {
                    if (pos >= len) {
                        break BOOST;
                    }
                    cc = pString.charAt(pos);
                    if (!Character.isDigit(cc) && cc != '.') {
                        break BOOST;
                    }
                    pos += 1;
                    buf.append(cc);
                }
                addElement(new QueryElement('^', buf.toString()));
            } else if (opCode == '~') {
                char cc;
                // Only digits are taken after '~'; "a~0.5" gives ~ "0", after which ".5" is read
                // as a term.
                StringBuffer buf = new StringBuffer();
                FUZZ:
                while (true) {
                    if (pos >= len) {
                        break FUZZ;
                    }
                    cc = pString.charAt(pos);
                    if (!Character.isDigit(cc)) {
                        break FUZZ;
                    }
                    pos += 1;
                    buf.append(cc);
                }
                addElement(new QueryElement('~', buf.toString()));
            } else {
                // What reaches here is '(', ')' or a whitespace character; whitespace of any kind
                // becomes 'S', and two spaces in a row give two 'S' elements.
                char charCode = opCode;
                if (Character.isWhitespace(charCode)) {
                    charCode = 'S';
                }
                addElement(new QueryElement(charCode, null));
            }
        }
    }

    /**
     * Returns the nearest space, tab, carriage return or line feed at or after pos, or -1; the two
     * -1 arguments only fill minIndex's six slots.
     */
    static int findWhitespace(String pString, int pos) {
        int a, b, c, d, e, f;
        a = pString.indexOf(' ', pos);
        b = pString.indexOf('\t', pos);
        c = pString.indexOf('\r', pos);
        d = pString.indexOf('\n', pos);
        e = -1;
        f = -1;
        return minIndex(a, b, c, d, e, f);
    }

    /**
     * Returns the smallest index that is not -1, or -1 if all are: && binds tighter than ||, so a
     * -1 min is always replaced by the next argument. Example: minIndex(5, -1, 3, -1, -1, -1)
     * keeps 5, skips b, then takes 3.
     */
    static int minIndex(int a, int b, int c, int d, int e, int f) {
        int min = a;
        if (min == -1 || (b != -1) &&
                (b < min)) {
            min = b;
        }
        if (min == -1 || (c != -1) &&
                (c < min)) {
            min = c;
        }
        if (min == -1 || (d != -1) &&
                (d < min)) {
            min = d;
        }
        if (min == -1 || (e != -1) &&
                (e < min)) {
            min = e;
        }
        if (min == -1 || (f != -1) &&
                (f < min)) {
            min = f;
        }
        return min;
    }
}
