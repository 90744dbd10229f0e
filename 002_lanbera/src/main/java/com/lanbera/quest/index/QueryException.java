package com.lanbera.quest.index;

import com.lanbera.quest.QuestException;

/**
 * Thrown when a search runs on an expired index.
 */
public class QueryException extends QuestException {

    public QueryException(String detail) {
        super(detail);
    }
}
