package com.lanbera.quest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Tree that maps keys to long values and stores itself in a data stream.
 */
public interface KeyStore {

    void put(DataValue key, long value);

    void readFrom(DataInput in) throws IOException;

    void writeTo(DataOutput out) throws IOException;
}
