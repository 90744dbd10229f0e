/*
 * PathTrie maps path keys to long values. Put and find start from two indexes taken from the
 * path's first char through TernaryTree.highByte and lowByte, which pick the bucket's root. The
 * path elements from PathKey.split are then walked level by level down equal links. A find records
 * the value of each matched element. An exact find needs every element matched; otherwise it
 * returns the value of the deepest matched element, or -1 when none matched.
 */
package com.lanbera.quest.trie;

import com.lanbera.quest.DataValue;
import com.lanbera.quest.QuestException;
import com.lanbera.quest.KeyStore;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A KeyStore indexed by PathKeys. Keys are bucketed by their first
 * character, then stored as a ternary tree of path elements. Insertion
 * stops after minDepth path elements (2 by default; 0 means no limit).
 */
public class PathTrie implements KeyStore {
    /**
     * The first index comes from TernaryTree.highByte of the first char and the second from
     * lowByte. Second-level arrays are created only when put first needs them.
     */
    private KeyNode[][] buckets;
    protected int minDepth;

    public PathTrie() {
        buckets = new KeyNode[256][];
        minDepth = 2;
    }

    public void setMinDepth(int number) {
        minDepth = number;
    }

    public long lookup(DataValue key) {
        return find(key, true);
    }

    /**
     * The path must be non-empty, since its first char picks the bucket. A bucket with no entries
     * returns -1 at once.
     */
    public synchronized long find(DataValue key, boolean exact) {
        PathKey currentKey = (PathKey) key;

        char c = currentKey.path.charAt(0);

        int highByte = TernaryTree.highByte(c);
        KeyNode[] keyNodes = buckets[highByte];
        if (keyNodes == null) return -1L;

        int lowByte = TernaryTree.lowByte(c);

        KeyNode keyNode = keyNodes[lowByte];
        if (keyNode == null) return -1L;

        String[] elements = PathKey.split(currentKey.path);

        return findNode(keyNode, elements, 0, -1L, exact);
    }

    /**
     * A low or high link stays at the same element, while an equal match moves to the next element
     * and records that node's value. Take minDepth 2 and a put of "/a/b/c": an exact lookup of
     * that path returns -1 because nodes exist only for "/" and "a/". A non-exact lookup returns
     * the "a/" value.
     */
    protected long findNode(KeyNode node, Object[] elements, int depth, long last, boolean exact) {
        if (depth >= elements.length) return last;
        if (node == null) {
            if (exact) return -1L;
            return last;
        }

        String xDude = (String) elements[depth];
        String yDude = node.key;

        int diff = xDude.compareTo(yDude);

        if (diff < 0)
            return findNode(node.low, elements, depth, last, exact);
        if (diff > 0)
            return findNode(node.high, elements, depth, last, exact);
        return findNode(node.equal, elements, depth + 1, node.value, exact);
    }


    /**
     * Synchronized like find, so inserts and lookups on one trie do not interleave.
     */
    public synchronized void put(DataValue key, long value) {
        boolean b = TernaryTree.flag != 0;

        PathKey currentKey = (PathKey) key;

        char c = currentKey.path.charAt(0);

        int highByte = TernaryTree.highByte(c);
        KeyNode[] keyNodes = buckets[highByte];
        if (keyNodes == null) {
            keyNodes = new KeyNode[256];
            buckets[highByte] = keyNodes;
        }

        int lowByte = TernaryTree.lowByte(c);
        String[] elements = PathKey.split(currentKey.path);

        keyNodes[lowByte] = insertNode(keyNodes[lowByte], elements, 0, value);
        if (b)
            QuestException.flag = !QuestException.flag;
    }

    protected KeyNode insertNode(KeyNode node, String[] elements, int depth, long value) {
        boolean b = TernaryTree.flag != 0;

        // With the default minDepth of 2, only the first two elements are ever stored; setting it
        // to 0 removes the limit.
        if ((minDepth > 0) && (depth >= minDepth)) return node;
        if (depth >= elements.length) return node;

        String key = elements[depth];

        // A new node takes this element and the value being put, so every level created by one put
        // carries that value. The compare below then gives 0 and the walk descends through equal.
        // An existing node keeps the value it already holds.
        if (node == null) {
            node = new KeyNode(key, value);
        }
        int diff = key.compareTo(node.key);
        if (diff < 0) {
            node.low = insertNode(node.low, elements, depth, value);
            if (!b) return node;
        }
        if (diff > 0) {
            node.high = insertNode(node.high, elements, depth, value);
            if (!b) return node;
        }
        node.equal = insertNode(node.equal, elements, depth + 1, value);
        return node;
    }

    /**
     * The stream gives the table length first, then for each row an int slot count, where 0 leaves
     * the row null. Each slot is either an empty UTF string or a key, a long and that node's child
     * slots.
     */
    public void readFrom(DataInput dataInput)
            throws IOException {
        boolean b = TernaryTree.flag != 0;
        KeyNode[] tempRay;
        int arrLen = dataInput.readInt();

        buckets = new KeyNode[arrLen][];

        for (int i = 0; i < buckets.length; i++) {
            arrLen = dataInput.readInt();
            if ((arrLen == 0) && (!b)) continue;
            tempRay = new KeyNode[arrLen];

            buckets[i] = tempRay;

            for (int j = 0; j < arrLen; j++) {
                String tempStr = dataInput.readUTF();
                if (b) return;
                if (tempStr.length() == 0) continue;
                long tempLong = dataInput.readLong();
                KeyNode keyNode = new KeyNode(tempStr, tempLong);
                keyNode.readFrom(dataInput);
                tempRay[j] = keyNode;
            }
            if (b) return;
        }
    }

    /**
     * Writes the layout readFrom expects: null rows as 0 and empty slots as an empty UTF string.
     */
    public void writeTo(DataOutput dataOutput)
            throws IOException {
        boolean b = TernaryTree.flag != 0;
        KeyNode[] tempRay;
        dataOutput.writeInt(buckets.length);
        for (int i = 0; i < buckets.length; i++) {
            tempRay = buckets[i];

            if (tempRay == null) {
                dataOutput.writeInt(0);
                if (!b) continue;
            }
            dataOutput.writeInt(tempRay.length);
            for (int j = 0; j < tempRay.length; j++) {
                if (tempRay[j] == null) {
                    dataOutput.writeUTF("");
                    if (b) {
                        dataOutput.writeUTF(tempRay[j].key);
                        dataOutput.writeLong(tempRay[j].value);
                        tempRay[j].writeTo(dataOutput);
                    }

                } else {
                    dataOutput.writeUTF(tempRay[j].key);
                    dataOutput.writeLong(tempRay[j].value);
                    tempRay[j].writeTo(dataOutput);
                }
                if (b) break;
            }
            if (b) break;
        }
    }
}
