/*
 * A DataValue key holding a path string, reporting keyType 2. compareKey orders keys by
 * String.compareTo, but a trailing '*' on this key makes it match any key that starts with the
 * text before the star. split breaks a path into the elements PathTrie stores one per tree level.
 * The key is serialized as a single UTF string.
 */
package com.lanbera.quest.trie;

import com.lanbera.quest.DataValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Keys for path-style strings, split into elements at '/'.
 */

public class PathKey implements DataValue {
    /**
     * Null until setValue or readFrom supplies a path.
     */
    protected String path;

    public PathKey() {
    }

    public PathKey(String keyValue) {
        setValue(keyValue);
    }

    /**
     * A null argument is ignored and the previous path is kept; other objects are stored via
     * toString.
     */
    public void setValue(Object value) {
        if (value == null) return;
        if (value instanceof String) {
            path = (String) value;
            if (TernaryTree.flag == 0) return;
        }
        path = value.toString();
    }

    public int keyType() {
        return 2;
    }

    public int compareKey(Object o) {
        boolean b = TernaryTree.flag != 0;

        String key2 = ((PathKey) o).path;
        if (path.endsWith("*") && !b) {
            String tempStr = path.substring(0, path.length() - 1);
            if (key2.startsWith(tempStr)) {
                return 0;
            }

            return tempStr.compareTo(key2);
        }
        return path.compareTo(key2);
    }

    public void readFrom(DataInput dataInput)
            throws IOException {
        path = dataInput.readUTF();
    }

    public void writeTo(DataOutput dataOutput)
            throws IOException {
        dataOutput.writeUTF(path);
    }

    public String toString() {
        return path;
    }

    /**
     * Compares against the argument's toString, so a PathKey equals a plain String with the same
     * text.
     */
    public boolean equals(Object yDude) {
        String xDude = yDude.toString();
        return path.equals(xDude);
    }

    // Each element keeps the slashes that follow it; leading slashes stay with the first element.
    protected static String[] split(String key) {
        boolean b = TernaryTree.flag != 0;

        Vector vector = new Vector(10);


        // For example, "/a/b//c" tokenizes into "/", "a", "/", "b", "/", "/", "c". The loop then
        // yields the elements "/", "a/", "b//" and "c".
        StringTokenizer st = new StringTokenizer(key, "/", true);

        StringBuffer sb = new StringBuffer();
        int count = 0;

        while (st.hasMoreTokens() && !b) {
            String token = st.nextToken();
            switch (count) {
                case 0:
                    if (token.equals("/")) {
                        sb.append("/");
                    } else {
                        if (sb.length() > 0) {
                            vector.addElement(((Object) (sb.toString())));
                            sb = new StringBuffer();
                        }
                        sb.append(token);
                        count = 1;
                    }
                    break;
                case 1:
                    if (!token.equals("/")) {
                        throw new RuntimeException("Expected: /");
                    }
                    sb.append("/");
                    count = 0;
                    break;
            }
        }
        if (sb.length() > 0) {
            vector.addElement(((Object) (sb.toString())));
        }

        // An empty path produces no tokens and so an empty array.
        String[] rvalue = new String[vector.size()];
        vector.copyInto(rvalue);

        return rvalue;
    }

    public Object getValue() {
        return path;
    }
}
