/*
 * Holds one parse-tree node: source positions, depth, text, and links to its first child and next
 * sibling.
 */
package com.lanbera.quest;

public class ParseNode {   

    public int startPos;
    public int endPos;
    public int depth;

    public int lineNo;
    public int columnNo;
    
    public String text;

    public ParseNode firstChild;
    public ParseNode nextSibling;

    public final String toString() {
        return text;
    }

    public static final ParseNode createNode(int kind) {
        return new ParseNode();
    } 
}
