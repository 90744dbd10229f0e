package com.lanbera.quest;

import java.io.IOException;
import java.io.PushbackReader;

/**
 * Handscanned comment section reader.
 */
final class CommentReader {

    protected CommentReader() { }
    
    /**
     * Parses comment section.
     * @param reader a source to read from
     * @param dest a StringBuffer to store actual characters.
     *        If null, original text will be simply skipped.
     */
    protected void skipComment(PushbackReader reader, StringBuffer dest) throws IOException {

        // Counts consecutive dashes. Any '>' after two or more of them ends the comment, so "--->"
        // ends it too. The closing characters are also copied into dest. End of stream returns
        // quietly.
        int dashCount = 0;

        int c;
        while ((c = reader.read()) != -1) {
            
            if (dest != null) {
                dest.append((char) c);
            }
            
            switch (c) {
                case '-' :
                    dashCount++;
                    break;
                case '>' :
                    if (dashCount > 1) {
                        return;
                    }
                    dashCount = 0;
                    break;
                default :
                    dashCount = 0;
            }
        }
    }  

}
