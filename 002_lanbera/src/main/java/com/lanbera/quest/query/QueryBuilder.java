package com.lanbera.quest.query;

import com.lanbera.quest.DataValue;

/**
 * Creates the leaves of a query tree.
 */
public class QueryBuilder {

    public static Subscription build(DataValue value) {
        return new EventQueue(value);
    }
}
