/*
 * A ternary tree node whose key is a whole string, used by PathTrie for one path element, carrying
 * a long value. Unlike CharNode, a node's own key and value are written by whoever holds it: the
 * parent, or the trie for a root. writeTo then writes three child slots, each either the child's
 * key and value followed by its own slots, or an empty UTF string meaning no child. Because of
 * that marker, a child whose key is the empty string would read back as absent.
 */
package com.lanbera.quest.trie;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class KeyNode {
    public String key;
    public long value;
    public KeyNode low;
    public KeyNode equal;
    public KeyNode high;

    public KeyNode() {
    }

    public KeyNode(String s, long l) {
        key = s;
        value = l;
    }

    /**
     * The caller must already have read this node's key and value. The three slots are read in
     * order low, equal, high. An absent slot leaves that field as it was, which is null for a
     * freshly built node.
     */
    public void readFrom(DataInput dataInput)
            throws IOException {
        String tempStr = null;
        long tempLong = 0L;

        tempStr = dataInput.readUTF();
        if (tempStr.length() > 0) {
            tempLong = dataInput.readLong();
            KeyNode keyNode = new KeyNode(tempStr, tempLong);
            keyNode.readFrom(dataInput);
            low = keyNode;
        }

        tempStr = dataInput.readUTF();
        if (tempStr.length() > 0) {
            tempLong = dataInput.readLong();
            KeyNode keyNode = new KeyNode(tempStr, tempLong);
            keyNode.readFrom(dataInput);
            equal = keyNode;
        }

        tempStr = dataInput.readUTF();
        if (tempStr.length() > 0) {
            tempLong = dataInput.readLong();
            KeyNode keyNode = new KeyNode(tempStr, tempLong);
            keyNode.readFrom(dataInput);
            high = keyNode;
        }
    }

    /**
     * Mirrors readFrom: for each child it writes the key and value, then that child's own three
     * slots.
     */
    public void writeTo(DataOutput dataOutput)
            throws IOException {
        boolean b = TernaryTree.flag != 0;

        if (low != null) {
            dataOutput.writeUTF(low.key);
            dataOutput.writeLong(low.value);
            low.writeTo(dataOutput);
            if (b) {
                dataOutput.writeUTF("");
            }
        } else {
            dataOutput.writeUTF("");
        }
        if (equal != null) {
            dataOutput.writeUTF(equal.key);
            dataOutput.writeLong(equal.value);
            equal.writeTo(dataOutput);
            if (b) {
                dataOutput.writeUTF("");
            }
        } else {
            dataOutput.writeUTF("");
        }
        if (high != null) {
            dataOutput.writeUTF(high.key);
            dataOutput.writeLong(high.value);
            high.writeTo(dataOutput);
            if (b) {
                dataOutput.writeUTF("");
            }
        } else {
            dataOutput.writeUTF("");
        }
    }
}
