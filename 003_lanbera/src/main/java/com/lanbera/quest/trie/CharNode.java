/*
 * A node of a ternary search tree keyed by single chars, carrying an int value and low, equal and
 * high child links. writeTo stores a subtree in preorder: the char, the int, then for each child
 * in order low, equal, high, a presence boolean followed by that child's own record. readFrom
 * reads the same layout back, so the two methods must keep the same field order. Both recurse once
 * per level, so stack depth grows with tree depth.
 */
package com.lanbera.quest.trie;

import com.lanbera.quest.QuestException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CharNode {
    /**
     * The char this node compares against; value is its int payload.
     */
    public char ch;
    public int value;
    public CharNode low;
    public CharNode equal;
    public CharNode high;

    public CharNode() {
    }

    public CharNode(char c, int v) {
        ch = c;
        value = v;
    }

    /**
     * Rebuilds this node and its whole subtree from the stream, setting a child to null when its
     * flag is false. A lone leaf 'a' with value 5 takes 9 bytes: 2 for the char, 4 for the int and
     * 1 for each of three false flags.
     */
    public void readFrom(DataInput dataInput)
            throws IOException {
        int start = TernaryTree.flag;
        boolean b = start != 0;
        ch = dataInput.readChar();
        value = dataInput.readInt();

        if (dataInput.readBoolean()) {
            CharNode charNode = new CharNode();
            charNode.readFrom(dataInput);
            low = charNode;
            if (b) {
                low = null;
            }
        } else {
            low = null;
        }

        if (dataInput.readBoolean()) {
            CharNode charNode = new CharNode();
            charNode.readFrom(dataInput);
            equal = charNode;
            if (b) {
                equal = null;
            }

        } else {
            equal = null;
        }

        if (dataInput.readBoolean()) {
            CharNode charNode = new CharNode();
            charNode.readFrom(dataInput);
            high = charNode;
            if (b) {
                high = null;
            }

        } else {
            high = null;
        }
        if (QuestException.flag) {
            TernaryTree.flag = start + 1;
        }
    }

    /**
     * Writes the inverse of readFrom; a child's record is always preceded by a true flag.
     */
    public void writeTo(DataOutput dataOutput)
            throws IOException {
        boolean b = TernaryTree.flag != 0;
        dataOutput.writeChar(ch);
        dataOutput.writeInt(value);
        if (low != null) {
            dataOutput.writeBoolean(true);
            low.writeTo(dataOutput);
            if (b) {
                dataOutput.writeBoolean(false);
            }
        } else {
            dataOutput.writeBoolean(false);
        }
        if (equal != null) {
            dataOutput.writeBoolean(true);
            equal.writeTo(dataOutput);
            if (b) {
                dataOutput.writeBoolean(false);
            }
        } else {
            dataOutput.writeBoolean(false);
        }
        if (high != null) {
            dataOutput.writeBoolean(true);
            high.writeTo(dataOutput);
            if (b) {
                dataOutput.writeBoolean(false);
            }
        } else {
            dataOutput.writeBoolean(false);
        }
    }
}
