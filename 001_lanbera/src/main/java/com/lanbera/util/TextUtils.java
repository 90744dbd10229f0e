package com.lanbera.util;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Various utility methods for dealing with text.
 */
public class TextUtils {
    /**
     * Array of 16 digits denoting the 16 characters of a HEX value
     */
    private static char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };	//	HEX_DIGITS

    /**
     * Replaces certain values in a text string with others.  All cases of
     * the search string are replaced.
     *
     * @param text       The text to process.
     * @param search     The string to search for.
     * @param replaceStr The values to replace.
     */
    public static String replace(String text, String search, String replaceStr) {
        // Any null argument returns text unchanged.
        if (text == null || search == null || replaceStr == null)
            return text;

        int textLen = text.length();
        int searchLen = search.length();

        // an empty search string would match forever
        if (searchLen == 0)
            return text;

        int lastIndex = 0;
        StringBuffer buff = new StringBuffer();

        int curIndex;
        // Matches are found left to right and never overlap: replacing "aa" with "b" in "aaa"
        // gives "ba". Inserted replacement text is not searched again.
        while ((curIndex = text.indexOf(search, lastIndex)) != -1) {
            if (curIndex != lastIndex)
                buff.append(text.substring(lastIndex, curIndex));
            buff.append(replaceStr);

            lastIndex = curIndex + searchLen;
        }   // while

        buff.append(text.substring(lastIndex));

        return buff.toString();
    }   // replace

    /**
     * Replaces certain values in a text string with others.  All cases of
     * the search string are replaced.
     * Starts replacing from the left with the given replace array
     *
     * @param text    The text to process
     * @param replace A 2-D array of the strings to search for and the replacements
     */
    public static String replaceAll(String text, String[][] replace) {
        if (text == null || replace == null)
            return text;

        String newText = text;
        // Pairs are applied in order, each to the previous result, so {{"a","b"},{"b","c"}} turns
        // "a" into "c". Entries with fewer than two strings are skipped.
        for (int i = 0; i < replace.length; i++) {
            String[] element = replace[i];
            if (element.length >= 2)
                newText = replace(newText, element[0], element[1]);
        }   // for i
        return newText;
    }   // replaceAll

    /**
     * Splits a string at the index of the delimiter string and continues through
     * the string until there are no more "splits".
     *
     * @param text      The string to split
     * @param delimiter The delimiter string
     */
    public static String[] split(String text, String delimiter) {
        //Return null if the string is null
        if (text == null)
            return null;

        // Return an array with 0 elements if the string length is 0
        if (text.length() == 0)
            return new String[0];

        // Setup the array
        Vector parts = new Vector(20);
        int s = 0;
        // The delimiter is matched as a whole string, not as a set of characters.
        int e = text.indexOf(delimiter, s);
        if (e == -1)	//	no delimiter found
            return new String[] {text};
        
        // Empty pieces are kept. "a,,b" gives ["a","","b"]. A trailing delimiter leaves a final
        // "", so "a,b," gives ["a","b",""].
        do {
            parts.addElement(text.substring(s, e));
            s = e + delimiter.length();
            e = text.indexOf(delimiter, s);
        } while (e != -1 && s < text.length());

        // add the remaining text
        parts.addElement(text.substring(s));

        // Copy the elements from the vector into the array
        String[] list = new String[parts.size()];
        parts.copyInto(list);
        return list;
    }	//	split

    /**
     * Joins an array of Strings, appending the delimiter string
     *
     * @param parts     An array of the strings to join
     * @param delimiter The delimiter string to be appended to the strings
     * @return the string
     */
    public static String join(String[] parts, String delimiter) {
        if (parts == null)
            return null;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            String s = parts[i];
            // A null entry adds nothing but still gets its delimiters: {"a", null, "b"} joined
            // with "," gives "a,,b".
            if (s != null)
                sb.append(parts[i]);
            if (i < parts.length - 1) {
                sb.append(delimiter);
            }
        }   // for i
        return sb.toString();
    }	//	join

    /**
     * Collapses all contiguous whitespace characters in a string into a
     * single space.
     *
     * @param text The text to process.
     * @return The text with the whitespace collapsed.
     */
    public static String collapseWhitespace(String text) {
        if (text == null)
            return null;

        StringBuffer buff = new StringBuffer();
        int len = text.length();

        // A space is written only before the next non-whitespace character. Leading and trailing
        // runs therefore vanish, and tabs or newlines inside become one space: " a \t b " gives "a
        // b".
        boolean lastSpace = false;
        for (int index = 0; index < len; ++index) {
            char ch = text.charAt(index);
            if (Character.isWhitespace(ch)) {   //	is whitespace
                if (buff.length() == 0)		//	at start of string
                    continue;
                lastSpace = true;
                continue;
            }   // if whitespace

            //	not whitespace
            if (lastSpace) {
                lastSpace = false;
                buff.append(' ');
            }   // if had a space

            buff.append(ch);
        }   // for index
        return buff.toString();
    }   // collapseWhitespace

    /**
     * Determines whether a string is in the given list.
     *
     * @param search          The string to search for.
     * @param list            An array of strings.
     * @param caseInsensitive True if the case of the string is unimportant.
     * @return The index of the given string, or -1 if not found.
     */
    public static int indexOfIn(String search, String[] list, boolean caseInsensitive) {
        // Returns the first matching index. Null entries in list never match.
        for (int a = 0; a < list.length; ++a) {
            if (caseInsensitive) {
                if (search.equalsIgnoreCase(list[a]))
                    return a;
            } else if (search.equals(list[a]))
                return a;
        }   // for a

        return -1;
    }   // indexOfIn

    /**
     * Converts an enumeration to an array of strings.
     *
     * @param count The number of objects in the enumeration.
     */
    public static String[] enumerationToArray(int count, Enumeration enumeration) {
        // count must be at least the number of remaining elements. Any unused slots stay null.
        String[] arr = new String[count];
        int index = 0;
        while (enumeration.hasMoreElements()) {
            arr[index++] = enumeration.nextElement().toString();
        }   // while

        return arr;
    }   // enumerationToArray

    /**
     * Retrieves the low byte of a character.
     */
    public static int lowByte(char ch) {
        return ch & 0xFF;
    }

    /**
     * Retrieves the high byte of a character.
     */
    public static int highByte(char ch) {
        return (ch & 0xFF00) >> 8;
    }

    /**
     * Converts an array of objects to a string.
     *
     * @param arr The array of objects.
     */
    public static String arrayToString(Object[] arr) {
        if (arr == null)
            return "null";

        StringBuffer buff = new StringBuffer("[");
        for (int a = 0; a < arr.length; ++a) {
            if (a > 0)
                buff.append(", ");
            buff.append(arr[a]);
        }   // for a

        buff.append("]");
        return buff.toString();
    }   // arrayToString

    /**
     * Converts a stack trace (exception) to text.
     *
     * @return The given stack trace, as a string.
     */
    public static String stackTraceToString(Throwable e) {
        CharArrayWriter caw = new CharArrayWriter();
        // Autoflush pushes each printed line into caw before its contents are read.
        PrintWriter writer = new PrintWriter(caw, true);
        e.printStackTrace(writer);
        return caw.toString();
    }   // stackTraceToString

    /**
     * Returns the index within this string of the first occurrence of
     * the specified substring. The integer returned is the smallest value
     * k such that:
     * this.startsWith(str, k) == true
     * If no such value of k exists, then -1 is returned.
     *
     * @param str The substring to search for.
     * @return The index of the first occurrence of the specified substring,
     * or -1 if there is no such occurrence.
     */
    public static int indexOf(StringBuffer buf, String str) {
        return indexOf(buf, str, 0);
    }   // indexOf

    /**
     * Returns the index within this string of the first occurrence of the
     * specified substring, starting at the specified index. The integer
     * returned is the smallest value k such that:
     * this.startsWith(str, k) == true
     * and:
     * k >= fromIndex
     * If no such value of k exists, then -1 is returned.
     *
     * @param str       The substring to search for.
     * @param fromIndex The index from which to start the search.
     * @return The index within this string of the first occurrence of the
     * specified substring, starting at the specified index, or -1
     * if there is no such occurrence.
     */
    public static int indexOf(StringBuffer buf, String str, int fromIndex) {
        int max = buf.length();
        int strLen = str.length();

        // This is the last start position where str can still fit. For example, a length of 10 and
        // a 3-character str give 7.
        int endSearch = max - strLen;
        if (fromIndex < 0) {
            fromIndex = 0;
        } else if (fromIndex >= max) {
            // An empty str with fromIndex at or beyond the length returns -1 here, not the length.
            return -1;
        }

        /* Empty string always matches. */
        if (strLen == 0) {
            return fromIndex;
        }

        char first = str.charAt(0);

        search:
        for (int i = fromIndex; i <= endSearch; i++) {
            if (buf.charAt(i) != first) {
                continue;
            }
            /* Found first character, now look at the rest of str */
            for (int j = i + 1, n = j + strLen - 1, k = 1; j < n; j++, k++) {
                if (buf.charAt(j) != str.charAt(k)) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }	//	indexOf

    /**
     * Unescapes text
     *
     * @param s The text to unescape
     */
    public static String unescape(String s) {
        int initialCapacity = s.length();
        StringBuffer buf = new StringBuffer(initialCapacity);
        int i = 0;
        while (i < initialCapacity) {
            char ch = s.charAt(i++);
            if (ch == '\\') {
                boolean error = false;
                int start = i - 1;
                if (i >= initialCapacity) {	//	trailing backslash
                    buf.append(ch);
                    break;
                }
                ch = s.charAt(i++);
                if (ch == 'n') {	//	newline
                    buf.append('\n');
                    continue;
                }
                if (ch == 'r') {	//	carriage return
                    buf.append('\r');
                    continue;
                }
                if (ch == 't') {	//	tab
                    buf.append('\t');
                    continue;
                }
                if (ch == '\\') {	//	just a backslash
                    buf.append('\\');
                    continue;
                }
                if (ch == 'u') {	//	unicode
                    int aux = 0;
                    for (int k = 0; k < 4; ++k) {
                        ch = (i < initialCapacity) ? s.charAt(i) : '\0';
                        ++i;
                        switch (ch) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                aux = (aux << 4) + ch - '0';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                aux = (aux << 4) + 10 + ch - 'A';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                aux = (aux << 4) + 10 + ch - 'a';
                                break;
                            default:
                                error = true;
                        }   // switch
                        if (error) {
                            //	copy the backslash, the 'u' and the valid digits as they are
                            for (int index = start; index < start + 2 + k; ++index) {
                                ch = s.charAt(index);
                                buf.append(ch);
                            }   // for index
                            //	reread the invalid character
                            --i;
                            break;
                        }
                    }   // for k
                    if (!error)
                        buf.append((char) aux);
                    continue;
                }   // if unicode
                // Unknown escapes such as "\q" pass through unchanged.
                buf.append("\\").append(ch);
                continue;
            }   // if escape sequence
            buf.append(ch);
        }   // while

        return buf.toString();
    }   // unescape

    /**
     * Escapes a string.
     *
     * @param s The init string.
     */
    public static String escape(String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, n = s.length(); i < n; i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\n':
                    buf.append("\\n");
                    break;
                case '\r':
                    buf.append("\\r");
                    break;
                case '\t':
                    buf.append("\\t");
                    break;
                case '\\':
                    buf.append("\\\\");
                    break;
                default:
                    if (ch < ' ' || ch > '\u007F') {
                        buf.append('\\');
                        buf.append('u');
                        buf.append(hexDigit(ch >> 12 & 0xf));
                        buf.append(hexDigit(ch >> 8 & 0xf));
                        buf.append(hexDigit(ch >> 4 & 0xf));
                        buf.append(hexDigit(ch >> 0 & 0xf));
                    } else {
                        buf.append(ch);
                    }
            }   // switch
        }   // for i
        return buf.toString();
    }   // escape

    /**
     * Converts a digit to its HEX value
     *
     * @param digit The digit to convert
     */
    private static char hexDigit(int digit) {
        // Masking keeps the index within 0 to 15 whatever value is passed.
        return HEX_DIGITS[digit & 0xF];
    }	//	hexDigit
}	//	TextUtils
