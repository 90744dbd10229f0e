/*
 * Consumes a processing instruction up to and including its closing "?>", copying each character
 * to dest when dest is non-null.
 */
package com.lanbera.quest;

import java.io.IOException;
import java.io.PushbackReader;

/**
 * Handscanned processing instruction reader.
 */
final class ProcessingInstructionReader { 

    protected ProcessingInstructionReader() { }

    /**
     * Skips a processing instruction.
     */
    protected void skipProcessingInstruction(PushbackReader reader, StringBuffer dest) throws IOException {

        // Counts '?' characters in a row, and any character but '?' or '>' resets the count. So
        // "?>" ends the scan, "a>" does not, and end of input simply returns.
        int questionCount = 0;

        int c;
        while ((c = reader.read()) != -1) {
            
            if (dest != null) {
                dest.append((char) c);
            }

            switch (c) {
                case '?' :
                    questionCount++;
                    break;
                case '>' :
                    if (questionCount > 0) {
                        return;
                    }                    
                    break;
                default :
                    questionCount = 0;
            }
        }
    }

}
