/*
 * Turns a query string and its request into a Query, reporting failures as QueryException.
 */
package com.lanbera.quest;

import com.lanbera.quest.search.QueryRequest;

public abstract interface QueryBuilder {
    public abstract Query parse(String queryString, QueryRequest request)
            throws QueryException;
}
