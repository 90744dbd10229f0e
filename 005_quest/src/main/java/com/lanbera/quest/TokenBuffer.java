package com.lanbera.quest;

import java.util.BitSet;

/**
 * One slot of the highlight ring. It holds a matched token, the unmatched text following it,
 * per-request bits of matched terms, and phrase start and stop marks.
 */
class TokenBuffer {

    String token;
    int matchCount;
    // number of hits that this token counts for in a phrase
    int hits;
    StringBuffer text;
    String href;
    BitSet[] matches;
    int startMarks;
    int stopMarks;

    /** Anchors found while analyzing text before adding to output buffer. Entry
     * can be looked up with index when insert the anchor if needed. */
    int[] anchors;
    /** Index where to save anchor - roundrobin among 40 */
    int anchorIndex;
    
    final HighlightWriter owner;
    
    TokenBuffer(HighlightWriter owner, int size) {
        this.owner = owner;
        matchCount = 0;
        hits = 0;
        text = new StringBuffer();
        anchors = new int[40];
        anchorIndex = 0;
        
        matches = new BitSet[size];
        for (int i = 0; i < size; i++) {
            matches[i] = new BitSet();
        }
    }

    void reset() {
        this.token = null;
        hits = 0;
        matchCount = 0;
        text.setLength(0);
        href = null;
        stopMarks = 0;
        startMarks = 0;
        for (int i = 0; i < matches.length; i++) {
            if (matches[i] != null) {
                matches[i].and(owner.mask);
            }
        }
        clearAnchors();
    }
        
    void clearAnchors() {
        for (int i = 0; i < 40; i++) {
            anchors[i] = 0;
        }
    }

    /** Record anchor at end of buffered text */
    void saveAnchor() {
        int pos = text.length();
        anchors[anchorIndex] = pos;
        if (owner.debugEnabled) {
            owner.logger.debug("SAVE ANCHOR FOR " + token + " AT POS " + pos + " [" + anchorIndex);
        }
        anchorIndex = HighlightWriter.wrapIndex(anchorIndex);
    }
    
    /**
     * Appends the given buffer's token and text after this text. Its anchor positions are shifted
     * by the current text length plus the length of its token.
     */
    void absorb(TokenBuffer eater) {
        this.anchorIndex = owner.shiftAnchors(this.anchors, this.anchorIndex, this.text.length() + String.valueOf(eater.token).length(), eater.anchors, eater.anchorIndex);
        this.text.append(eater.token).append(eater.text);
    }
}
