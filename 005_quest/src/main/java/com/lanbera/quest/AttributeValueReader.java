/*
 * Reads a quoted attribute value from a PushbackReader whose opening quote is already consumed,
 * decoding entity references through EntityReader unless isSmartClosing is set. The closing quote
 * ends the value and is consumed but not returned. A newline read while a '>' is already in the
 * value ends it early, pushing the text from '>' onward back into the reader. When rawBuffer is
 * given, it receives the undecoded characters, including the closing quote.
 */
package com.lanbera.quest;

import java.io.IOException;
import java.io.PushbackReader;

/**
 * Scans attribute value.
 */
final class AttributeValueReader {
    
    /**
     * Reused across calls and emptied at the start of each.
     */
    private StringBuffer valueBuffer = new StringBuffer();
    private EntityReader entityReader = new EntityReader();

    protected AttributeValueReader() { }

    /**
     * Reads attribute value. Supports entity references.
     * Preceeding quote is already consumed.
     * @param quote what terminates the value
     * @param rawBuffer an optional buffer to store unprocessed value
     */
    protected String readAttributeValue(PushbackReader reader, int quote, 
    		StringBuffer rawBuffer, boolean isSmartClosing) throws IOException {

        int c;
        valueBuffer.setLength(0);
        while ((c = reader.read()) != -1) {
            
            if (rawBuffer != null) {
                // Raw characters are copied before any other check, so the closing quote lands in
                // rawBuffer too.
                rawBuffer.append((char) c);
            }
            
            if (c == quote) {
                break;
            }
            
            // start entity reading
            if (c == '&' && !isSmartClosing) {
                // An unknown or malformed reference still yields its characters through
                // getReferenceText, so nothing read is lost from the value.
                int refChar = entityReader.readReference(reader);
                if (rawBuffer != null) {
                    if (rawBuffer.length() > 1) {
                        // The reference text begins with the '&' already appended above, so
                        // substring(1) adds only the rest.
                        rawBuffer.append(entityReader.getReferenceText().substring(1));
                    }
                }
                if (refChar >= 0) {
                    valueBuffer.appendCodePoint(refChar);
                } else {
                    valueBuffer.append(entityReader.getReferenceText());
                }
                
                continue;
            }

            // Example: value "a>b" followed by a newline returns "a" and unreads ">b"; the newline
            // itself is dropped.
            if (c == '\n') {
                String textSoFar = valueBuffer.toString();
                int closeTags = textSoFar.indexOf(">");
                if (closeTags == -1) {
                    valueBuffer.append((char) c);
                } else {
                    try {
                    	textSoFar = textSoFar.substring(0, closeTags);
                    	String remainingTag = valueBuffer.toString().substring(closeTags);
						reader.unread(remainingTag.toCharArray());
					} catch (IOException e) {
						// unread buffer cannot be larger than 100 characters
						continue;
					}
                    return textSoFar;
                }
            } else {
            	valueBuffer.append((char) c);
            }

        }
        
        return valueBuffer.toString();
    }
    
}
