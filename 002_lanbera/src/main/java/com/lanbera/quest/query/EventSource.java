package com.lanbera.quest.query;

import com.lanbera.quest.index.SortKey;

/**
 * Node of a query tree. pull() hands out the matching resource keys in
 * ascending key order, then null.
 */
public interface EventSource {

    /**
     * Offers an entry to the source; false tells the producer to stop.
     */
    boolean accepts(SortKey entry);

    /**
     * No more keys are wanted.
     */
    void stop();

    /**
     * The producer has delivered all entries.
     */
    void flush();

    SortKey pull();

    void setActive(boolean enable);
}
