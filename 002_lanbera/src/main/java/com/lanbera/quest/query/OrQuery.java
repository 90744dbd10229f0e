/*
 * Merges two key streams into one. Each pull buffers at most one key from each child and emits the
 * smaller one. When both keys are equal it emits a single key whose rank is the scorer's average
 * of the two ranks. Fed two ascending streams, it yields one ascending stream in which equal keys
 * from the two sides come out once. Keys leave only through pull, and stop and setActive forward
 * to both children.
 */
package com.lanbera.quest.query;

import com.lanbera.quest.index.SortKey;
import com.lanbera.quest.math.Calculator;

public class OrQuery implements EventSource {

    private EventSource first;
    private EventSource second;
    private Calculator scorer;

    /**
     * Each side keeps one buffered pull result, and its loaded flag stays set until that key is
     * emitted, so a side that returned null is not pulled again.
     */
    SortKey pendingFirst;
    boolean firstLoaded = false;
    SortKey pendingSecond;
    boolean secondLoaded = false;

    public OrQuery(EventSource one, EventSource two, Calculator scorer) {
        this.first = one;
        this.second = two;
        this.scorer = scorer;
    }

    /**
     * Always rejects; keys reach the caller only through pull().
     */
    public boolean accepts(SortKey key) {
        return false;
    }

    public synchronized void stop() {
        first.stop();
        second.stop();
    }

    public void flush() {
    }

    public SortKey pull() {
        SortKey key = null;
//  Look for two matching resources. Add scores if matched.
        if (!firstLoaded) {
            pendingFirst = first.pull();
            firstLoaded = true;
        }
        if (!secondLoaded) {
            pendingSecond = second.pull();
            secondLoaded = true;
        }
        // Both sides are exhausted; the flags stay set, so further calls keep returning null
        // without pulling.
        if (pendingFirst == null && pendingSecond == null) {
            key = null;
        } else if (pendingFirst == null) {
            key = pendingSecond;
            secondLoaded = false;
        } else if (pendingSecond == null) {
            key = pendingFirst;
            firstLoaded = false;
        } else {
//  Test for match...
            long diff = pendingFirst.getKey() - pendingSecond.getKey();
            if (diff < 0) {
                key = pendingFirst;
                pendingFirst = null;
                firstLoaded = false;
            } else if (diff > 0) {
                key = pendingSecond;
                pendingSecond = null;
                secondLoaded = false;
            } else {
                key = merge(pendingFirst, pendingSecond);
                pendingSecond = null;
                pendingFirst = null;
                secondLoaded = false;
                firstLoaded = false;
            }
        }
        return key;
    }

    public void setActive(boolean e) {
        first.setActive(e);
        second.setActive(e);
    }

    private SortKey merge(SortKey a, SortKey b) {
        int ra = a.getRank();
        int rb = b.getRank();
        int n;
        n = scorer.average(ra, rb);
        return new SortKey(a.getKey(), n);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("( ");
        buf.append(first.toString()).append(" or ").append(second.toString()).append(" )");
        return buf.toString();
    }

}
