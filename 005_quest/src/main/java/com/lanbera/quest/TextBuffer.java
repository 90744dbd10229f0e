package com.lanbera.quest;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Text buffer holds all parsed text.
 * It supports efficient offset mapping if source text
 * does not equal content text.
 */
public final class TextBuffer {

    /**
     * text holds decoded characters and sourceText holds them as written. Both grow together, so
     * the two differ only where entityShifts records a reference.
     */
    private StringBuffer text = new StringBuffer();
    private StringBuffer sourceText = new StringBuffer();
    private Vector entityShifts = new Vector();
    
    protected TextBuffer() { }
    
    public void clear() {
        text.setLength(0);
        sourceText.setLength(0);
        entityShifts.setSize(0);
    }

    public String toString() {
        return getText();
    }

    /**
     * Returns text without markup.
     */
    public String getText() {
        return text.toString();
    }

    /**
     * Returns text with markup and entity references.
     */
    public String getSourceText() {
        return sourceText.toString();
    }

    /**
     * Appens specified string.
     */
    public void appendText(String s) {
        text.append(s);
        sourceText.append(s);
    }

    /**
     * Appens specified character.
     */
    public void appendChar(char c) {
        text.append(c);
        sourceText.append(c);
    }
    
    /**
     * Appens entity reference.
     * @param c interpreted character of the reference
     * @param refText original reference as a string.
     */
    public void appendEntity(int c, String refText) {
        // A one-character reference takes as much room as its character, so it needs no shift.
        // "&amp;" has length 5 and records shift 4 at the decoded character's position.
        int refShift = refText.length();
        int charCount = Character.charCount(c);
        if (refShift > charCount) {
            entityShifts.addElement(new EntityShift(this, text.length(), refShift - charCount));
        } else if (refShift == 0) {
            throw new RuntimeException("Not supported.");
        }
        text.appendCodePoint(c);
        sourceText.append(refText);
    }
    
    /**
     * Returns segment of the original text that corresponds
     * to specified segment of the text.
     * @param from starting point of the range.
     * @param to end point (exclusive) of the range.
     */
    public String getSourceRange(int from, int to) {
        int rangeFrom = from;
        int rangeTo = to;
        // Shifts are stored in ascending position order. Those before from move both ends, those
        // inside the range widen only the end, and the first at or after to stops the loop. Text
        // "a&b" from source "a&amp;b" gives getSourceRange(1, 2) == "&amp;".
        for (Enumeration e = entityShifts.elements(); e.hasMoreElements();) {
            EntityShift shift = (EntityShift) e.nextElement();
            if (shift.position < from) {
                rangeFrom += shift.shift;
                rangeTo += shift.shift;
            } else {
                if (shift.position < to) {
                    rangeTo += shift.shift;
                } else {
                    break;
                }
            }
        }

        return sourceText.substring(rangeFrom, rangeTo);
    }
    
    /**
     * Returns length of the text buffer.
     */
    public int length() {
        return text.length();
    }

}
