/*
 * Marks a position in a TextBuffer's decoded text where the source reference is shift characters
 * longer.
 */
package com.lanbera.quest;

class EntityShift {
    
    int position;
    int shift;
    final TextBuffer owner;
    
    EntityShift(TextBuffer owner, int position, int shift) {
        this.owner = owner;
        this.position = position;
        this.shift = shift;
    }
    
}
