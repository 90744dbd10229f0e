package com.lanbera.quest.index;

import com.lanbera.quest.DataValue;

/**
 * One term read from an entry's data file: its key and its word code.
 */
public class Update {
    protected DataValue value;
    protected int index;

    public Update(DataValue value, int index) {
        this.value = value;
        this.index = index;
    }

    public DataValue getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }
}
