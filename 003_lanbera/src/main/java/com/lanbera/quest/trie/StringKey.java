/*
 * A DataValue key for plain strings, reporting keyType 1. Each setValue rebuilds a char array copy
 * of the text and, when the text ends in '*', a prefix without the star. compareKey matches any
 * key starting with that prefix, and otherwise compares with String.compareTo. The key is stored
 * as one UTF string, and readFrom goes through setValue so prefix and chars are rebuilt.
 */
package com.lanbera.quest.trie;

import com.lanbera.quest.DataValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class StringKey implements DataValue {
    private String value;
    private String prefix = null;
    /**
     * The value's characters, refreshed on every setValue.
     */
    protected char[] chars;

    public StringKey() {
    }

    public StringKey(String keyValue) {
        setValue(keyValue);
    }

    public void setValue(Object value) {
        if (value == null) return;
        if (value instanceof String) {
            this.value = (String) value;
            if (TernaryTree.flag != 0) {
                this.value = value.toString();
            }
        } else {
            this.value = value.toString();

        }
        // A trailing '*' makes this key match by prefix
        prefix = null;
        if (this.value.endsWith("*")) {
            prefix = this.value.substring(0, this.value.length() - 1);
        }
        chars = new char[this.value.length()];
        this.value.getChars(0, this.value.length(), chars, 0);
    }

    public int keyType() {
        return 1;
    }

    /**
     * The argument must be a StringKey. With value "abc*", "abcd" compares equal (0). "abd" gives
     * "abc".compareTo("abd"), which is negative.
     */
    public int compareKey(Object o) {
        boolean b = TernaryTree.flag != 0;

        String key2 = ((StringKey) o).value;
        if (prefix != null && !b) {
            if (key2.startsWith(prefix)) {
                return 0;
            }

            return prefix.compareTo(key2);
        }
        return value.compareTo(key2);
    }

    public void readFrom(DataInput dataInput)
            throws IOException {
        setValue(dataInput.readUTF());
    }

    public void writeTo(DataOutput dataOutput)
            throws IOException {
        dataOutput.writeUTF(value);
    }

    public static void writeString(String string, DataOutput dataOutput)
            throws IOException {
        dataOutput.writeUTF(string);
    }

    public String toString() {
        return value;
    }

    /**
     * Compares against the argument's toString, so a StringKey equals a String with the same text.
     */
    public boolean equals(Object yDude) {
        String xDude = yDude.toString();
        return value.equals(xDude);
    }

    public Object getValue() {
        return value;
    }
}
