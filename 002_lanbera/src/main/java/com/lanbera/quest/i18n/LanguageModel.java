package com.lanbera.quest.i18n;

import java.io.DataInput;
import java.io.IOException;

/**
 * Term filter of an index, named in the index file and applied to the
 * terms of a query.
 */
public interface LanguageModel {

    /**
     * Returns null to drop the term, the filtered String, or a String[] of
     * sub-terms.
     */
    Object filter(String term);

    void readSettings(DataInput in) throws IOException;
}
