/*
 * Joins the string forms of an array's elements with a delimiter; a null array gives null, a null
 * delimiter counts as "", and null elements add nothing.
 */
package com.lanbera.quest;

public class StringUtils {
    public static String join(Object[] strings, String delim) {
        if (strings == null) {
            return null;
        }

        if (delim == null) {
            delim = "";
        }
        int objCount = strings.length;

        // Only a capacity guess: the first element's length, or 16 if it is null, plus the
        // delimiter length, times the element count.
        int len = objCount == 0 ? 0 : objCount * ((strings[0] == null ? 16 : strings[0].toString().length()) + delim.length());

        StringBuffer result = new StringBuffer(len);

        for (int i = 0; i < objCount; i++) {
            if (i > 0) {
                result.append(delim);
            }
            // A null element still gets its delimiters, so ["a", null, "b"] with "," gives "a,,b".
            if (strings[i] != null) {
                result.append(strings[i]);
            }
        }
        return result.toString();
    }
}
