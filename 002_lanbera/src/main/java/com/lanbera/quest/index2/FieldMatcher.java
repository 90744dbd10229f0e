package com.lanbera.quest.index2;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Set of words of an index entry that match every resource (a stop list).
 */
public interface FieldMatcher {

    boolean containsPrefix(String word);

    void readFrom(DataInput in) throws IOException;

    void writeTo(DataOutput out) throws IOException;
}
