package com.lanbera.quest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Typed key value of an index entry (StringKey for text, PathKey for paths).
 */
public interface DataValue {

    void setValue(Object value);

    Object getValue();

    /**
     * Negative, zero or positive as this key sorts before, with or after the
     * other key of the same type.
     */
    int compareKey(Object other);

    void readFrom(DataInput in) throws IOException;

    void writeTo(DataOutput out) throws IOException;
}
