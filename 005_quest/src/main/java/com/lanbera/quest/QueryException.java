/*
 * A SearchException for query handling that carries a numeric status code and optionally a cause
 * or a description; QueryTokenizer throws it with 404 for an unclosed quote.
 */
package com.lanbera.quest;

import com.lanbera.quest.search.SearchException;

public class QueryException
        extends SearchException {
    public QueryException(int statusCode) {
        super(statusCode);
    }

    public QueryException(int statusCode, Throwable cause) {
        super(statusCode, cause);
    }

    public QueryException(int statusCode, String description) {
        super(statusCode, description);
    }
}
