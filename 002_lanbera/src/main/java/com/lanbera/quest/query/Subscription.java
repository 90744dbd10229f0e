package com.lanbera.quest.query;

import com.lanbera.quest.DataValue;

import com.lanbera.quest.index.SortKey;

/**
 * Leaf of a query tree: receives the entries of the index terms that match
 * its key.
 */
public interface Subscription extends EventSource {

    DataValue getKeyType();

    /**
     * Only keys from start to start + count - 1 are kept.
     */
    void setRange(long start, int count);

    /**
     * Records the word code of a matching term.
     */
    void includeIndex(int index);

    boolean containsIndex(int index);

    SortKey next();
}
