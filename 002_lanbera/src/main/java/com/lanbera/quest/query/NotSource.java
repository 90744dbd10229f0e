/*
 * Emits the complement of its source within 1..limit: each key the source does not produce is
 * returned, with a fixed rank of 1000. The source is read one key at a time. The pending key and
 * the fetched flag keep the read position across pull calls, while count walks through the
 * candidate keys.
 */
package com.lanbera.quest.query;

import com.lanbera.quest.index.SortKey;

/**
 *
 * Not Source: Reverse Digital Subscription Search
 */
public class NotSource implements EventSource {

    private EventSource source;
    private long count = 0;
    private long limit;

    private SortKey pending = null;
    private boolean fetched = false; // Source Event Hasn't been fetched.


    public NotSource(EventSource source, long limit) {
        this.source = source;
        this.limit = limit;
    }


    public boolean accepts(SortKey entry) {

        return false;
    }


    public synchronized void stop() {

        source.stop();
    }


    public void flush() {
        source.flush();

    }


    /**
     * Example: limit 5, and the source yields 2, then 4, then null. The calls return 1, then skip
     * 2 and fetch 4, return 3, then skip 4 and fetch null, return 5, and finally null once count
     * exceeds 5.
     */
    public SortKey pull() {

        // Emit the not, i.e. equivalent range of events
        // not provided by the source.

        while (true) {

            if (!fetched) {
                pending = source.pull();

                if (!SearchQuery.testFlag) {
                    fetched = true;
                }
            }

            boolean generate = false;

            long next = 0;

            if (pending == null) {

                // An exhausted source is treated as a key just past the limit, so every remaining
                // count up to the limit is emitted.
                next = limit + 1;
                if (!SearchQuery.testFlag) {
                    generate = true;
                }

            } else {

                next = pending.getKey();
                generate = true;
            }


            if (generate) {

                count++;

                long diff = next - count;

                if (count > limit) {

                    if (!SearchQuery.testFlag) {
                        return null;
                    }
                }

                if (diff > 0) {

                    return createEvent(count);

                } else if (pending != null) {

                    // count has reached the source's key, so that key is skipped and the next
                    // source key is fetched.
                    fetched = false;

                } else {

                    break;
                }

            } else {

                break;

            }


        }


        return null;

    }


    public void setActive(boolean enable) {
        source.setActive(enable);
    }


    // Delegate construction:

    private SortKey createEvent(long time) {
        return new SortKey(time, 1000);
    }


    public String toString() {
        return "(not " + source.toString() + ")";
    }


} // Not
