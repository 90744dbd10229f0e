package com.lanbera.quest;

import java.io.IOException;

/**
 * Output text buffered before being flushed to the actual output.
 */
class OutputBuffer {

    /** Leading markup written before the buffered text */
    String anchor;

    /** Text buffered since last */
    StringBuffer text;
    
    /** anchors recording positions for <a name="anchor_n></a> insertion */
    int[] anchorPositions;

    /** Index where to save anchor - roundrobin among 40 */
    int anchorIndex;

    final HighlightWriter owner;

    OutputBuffer(HighlightWriter owner) {
        this.owner = owner;
        text = new StringBuffer();
        anchorPositions = new int[40];
        anchorIndex = 0;
    }

    /**
     * Replaces the whole block. The given anchor positions are copied unchanged, relative to the
     * start of text.
     */
    void startBlock(String anchor, String text, int[] anchors, int anchorIndex) {
        if (owner.debugEnabled) {
            owner.logger.debug("SET to output buffer: " + anchor);
        }
        clear();
        this.anchor = anchor;
        this.text.append(text);
        this.anchorIndex = anchorIndex;
        System.arraycopy(anchors, 0, this.anchorPositions, 0, anchors.length);
    }
    
    void appendBlock(String firstText, String text, int[] anchors, int anchorIndex) {
        if (owner.debugEnabled) {
            owner.logger.debug("ADD to output buffer: " + firstText);
        }
        // Outside links, the end of the current text is saved as a possible anchor position.
        if (owner.useAnchors && (! owner.inAnchor)) {
            recordAnchor();
        }
        this.text.append(firstText);
        // Incoming positions are relative to their own text, so they are shifted by the length
        // buffered so far. Example: 10 chars plus "<b>" gives 13, and an incoming 4 becomes 17.
        this.anchorIndex = owner.shiftAnchors(anchorPositions, this.anchorIndex, this.text.length(), anchors, anchorIndex);
        this.text.append(text);
    }
    
    /** Record anchor at end of buffered text */
    void recordAnchor() {
        int pos = text.length();
        anchorPositions[anchorIndex] = pos;
        if (owner.debugEnabled) {
            owner.logger.debug("SAVE ANCHOR in almostOutBuf AT POS " + pos + " [" + anchorIndex);
        }
        anchorIndex = HighlightWriter.wrapIndex(anchorIndex);
    }
    
    void clear() {
        anchor = null;
        text.setLength(0);
        clearAnchors();
    }

    private void clearAnchors() {
        for (int i = 0; i < 40; i++) {
            anchorPositions[i] = 0;
        }
    }
    
    /** Insert anchor at anchorIndex and shift pos bigger than it by markup length */
    void insertAnchor(String anchorMarkup) {
        int pos = anchorPositions[anchorIndex];
        if (owner.debugEnabled) {
            owner.logger.debug("INSERT ANCHOR " + anchorMarkup + " AT " + pos + " OF " + anchor);
        }
        text.insert(pos, anchorMarkup);
        int len = anchorMarkup.length();
        for (int i = 0; i < 40; i++) {
            if (anchorPositions[i] > pos) {
                anchorPositions[i] += len;
            }
        }
    }    
    
    void flush() throws IOException {
        // Writes the leading markup, then the text, and leaves the block empty.
        if (anchor != null) {
            owner.out.write(anchor);
        }
        owner.out.write(text.toString());
        clear();
    }
}
