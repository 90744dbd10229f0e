/*
 * Reads one entity reference after the caller has consumed '&'. A small state machine tells named,
 * decimal and hexadecimal forms apart, and on ';' the reference is resolved through EntityTable or
 * by parsing the number. It returns the code point, or -1 when the reference is unknown or
 * malformed. In either case getReferenceText gives every character read, so callers can keep the
 * original text.
 */
package com.lanbera.quest;

import java.io.IOException;
import java.io.PushbackReader;

/**
 * Handscanned entity reference parser.
 */
final class EntityReader {

    // parser states
    private static final int STATE_REF = 0;
    private static final int STATE_ENT_REF = 1;
    private static final int STATE_CHAR_REF = 2;
    private static final int STATE_HEX_CHAR_REF = 3;

    /**
     * Starts with '&' so the text matches the source; setLength(1) keeps it between calls.
     */
    private StringBuffer buffer = new StringBuffer("&");
    private int state = EntityReader.STATE_REF;

    protected int readReference(PushbackReader reader) throws IOException {

        // init state machine
        state = EntityReader.STATE_REF;
        buffer.setLength(1);

        int c;
        while ((c = reader.read()) != -1) {
            
            // Every character read is kept, including one that breaks the reference, and it is not
            // pushed back, so callers that copy getReferenceText lose no input.
            buffer.append((char) c);

            switch (c) {
                // ';' ends the reference in any state, even right after '&', a case that
                // resolveReference rejects.
                case ';' : // end of reference
                    return resolveReference();
            }

            switch (state) {
                case STATE_REF :
                    if (c == '#') {
                        state = EntityReader.STATE_CHAR_REF;
                        continue;
                    }
                    if (Character.isLetter((char) c)) {
                        // In the named state no character but ';' ends the reference, so the loop
                        // reads on until ';' or end of input.
                        state = EntityReader.STATE_ENT_REF;
                        continue;
                    }
                    return -1;                    
                case STATE_HEX_CHAR_REF :
                    break;
                case STATE_CHAR_REF :
                    if (c == 'x' || c == 'X') {
                        state = EntityReader.STATE_HEX_CHAR_REF;
                        continue;
                    }
                    break;
            }
            
            // Decimal accepts digits only, while hex also accepts a-f and A-F. Any other character
            // returns -1 and stays in the buffer.
            if ((state == EntityReader.STATE_CHAR_REF) || (state == EntityReader.STATE_HEX_CHAR_REF)) {
                if (Character.isDigit((char) c)) {
                    continue;
                }
                if (state == EntityReader.STATE_HEX_CHAR_REF && Character.digit((char) c, 16) != -1) {
                    continue;
                }
                return -1;
            }
            
        }
        // End of input before ';' also gives -1.
        return -1;
    }
    
    private int resolveReference() {
        
        // skip heading '&' always
        int startIndex;
        int radix = 10;
        // startIndex skips "&", "&#" or "&#x". Example "&#x41;": length 6, startIndex 3, endIndex
        // 5, refText "41", radix 16.
        switch (state) {
            case STATE_ENT_REF :
                startIndex = 1;
                break;        
            case STATE_CHAR_REF :
                startIndex = 2;
                break;        
            case STATE_HEX_CHAR_REF :
                startIndex = 3;
                radix = 16;
                break;        
            default :
                return -1;
        }

        int endIndex = buffer.length() - 1;
        // An empty body such as "&#;" (endIndex 2, startIndex 2) returns -1.
        if (endIndex <= startIndex) {
            return -1;
        }

        // trim leading & and trailing ;
        String refText = buffer.toString().substring(startIndex, endIndex);
        
        int readCharacter = -1;

        if (state == EntityReader.STATE_ENT_REF) {
            // resolve named entity
            readCharacter = EntityTable.lookup(refText);
        } else if (state == EntityReader.STATE_CHAR_REF) {
            readCharacter = EntityTable.lookup(refText);
        } else if (state == EntityReader.STATE_HEX_CHAR_REF) {
            // Hex references use the key "x" plus their digits, e.g. "x41".
            readCharacter = EntityTable.lookup("x" + refText);
        }

        // A named reference missing from the table gives -1. Numeric ones fall back to parsing, so
        // "&#65;" and "&#x41;" both give 65. The full code point is returned, and an
        // unparsable or out-of-range number gives '?'.
        if (readCharacter == -1 && state != EntityReader.STATE_ENT_REF) {
            try {
                // translate literal character
                readCharacter = Integer.parseInt(refText, radix);
                if (readCharacter > Character.MAX_CODE_POINT) {
                    readCharacter = '?';
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                readCharacter = '?';
            }
        }

        return readCharacter;
    }

    /**
     * For last read entity reference returns its original form
     * as it appears in the document text.
     */
    protected String getReferenceText() {
        // Includes the leading '&' and whatever character ended or broke the reference.
        return buffer.toString();
    }

}
