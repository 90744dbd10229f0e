package com.lanbera.quest.query;

import com.lanbera.quest.QuestException;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Runs one query against one index.
 */
interface SearchMethod {

    /**
     * Returns the found ResourceDescriptions.
     */
    Enumeration search() throws QuestException, IOException;
}
