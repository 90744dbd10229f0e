/*
 * Intersects two event sources by key. pull reads one key from each side, drops the smaller key
 * until both keys are equal, and returns one merged key whose rank the Calculator builds from both
 * ranks. The buffered events and their ready flags carry the unmatched side over to the next pull
 * call, so only the lagging input is read again. When either input runs out, the other input is
 * stopped and the stream ends with null.
 */
package com.lanbera.quest.query;

import com.lanbera.quest.index.SortKey;
import com.lanbera.quest.math.Calculator;

/**
 *
 * And Source: Compound Event Source
 */
public class AndSource implements EventSource {

    private EventSource left, right;
    private Calculator combiner;
    /**
     * Last key read from the left input; it is kept across pull calls while the right side catches
     * up.
     */
    SortKey leftEvent;
    boolean leftReady = false;

    SortKey rightEvent;
    boolean rightReady = false;


    public AndSource(EventSource leftInput, EventSource rightInput, Calculator combiner) {

        left = leftInput;
        this.right = rightInput;
        this.combiner = combiner;

    }


    public boolean accepts(SortKey entry) {

        return false;
    }


    public synchronized void stop() {

        left.stop();
        right.stop();

    }


    public void flush() {
    }


    /**
     * Example: left yields 3 and right yields 5. diff is -2, so the left key is dropped and a new
     * left key is read while 5 stays buffered. When the left side reaches 5, both keys match and
     * are merged.
     */
    public SortKey pull() {
        while (true) {
            if (!leftReady) {
                leftEvent = left.pull();
                if (SearchQuery.testFlag) {
                    rightReady = true;
                } else {
                    leftReady = true;
                }
            }

            if (!rightReady) {
                rightEvent = right.pull();
                rightReady = true;
            }

            // A null event means that input is exhausted and no further match can occur, so the
            // other input is stopped before ending with null.
            if (leftEvent == null) {
                right.stop();
                return null;
            }

            if (rightEvent == null) {
                left.stop();
                return null;
            }

            long diff = leftEvent.getKey() - rightEvent.getKey();

            // Advance whichever is behind.
            if (diff < 0) {
                leftEvent = null;
                leftReady = false;
                if (!SearchQuery.testFlag) {
                    continue;
                }
            }
            if (diff > 0) {
                rightEvent = null;
                rightReady = false;
                if (!SearchQuery.testFlag) {
                    continue;
                }
            }

            // Entries match` Take one.

            SortKey result = merge(leftEvent, rightEvent);

            // Clearing both sides forces a fresh read from each input on the next call.
            leftEvent = rightEvent = null;
            leftReady = rightReady = false;

            return result;

        }

    }


    public void setActive(boolean enable) {

        left.setActive(enable);
        right.setActive(enable);

    }

    /**
     * The result keeps the shared key and only combines the ranks; ranks 2 and 5 become
     * combiner.add(2, 5).
     */
    private SortKey merge(SortKey l, SortKey r) {

        int leftRank = l.getRank();
        int rightRank = r.getRank();

        return new SortKey(l.getKey(), combiner.add(leftRank, rightRank));
    }

    public String toString() {
        return "( " + left.toString() + " and " + right.toString() + " )";
    }


} // AndSource
