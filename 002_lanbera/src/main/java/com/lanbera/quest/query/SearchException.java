package com.lanbera.quest.query;

import com.lanbera.quest.QuestException;

/**
 * Syntax error in a query.
 */
public class SearchException extends QuestException {

    public SearchException(String detail) {
        super(detail);
    }
}
