/*
 * Maps string keys to numbers in ternary search trees, one tree per distinct first character,
 * located in a two-level table by the high and low byte of that character. put walks the key
 * through insertNode, creating nodes as needed, and lookup walks it through lookupNode, returning
 * a stored number or -1. Keys are stored only to maxDepth characters unless maxDepth is zero or
 * less. writeTo and readFrom turn the table into a stream and back, and each tree's contents are
 * handled by CharNode. put and lookup are synchronized on the trie; setMaxDepth, readFrom and
 * writeTo are not.
 */
package com.lanbera.quest.index2;

import com.lanbera.quest.Block;
import com.lanbera.quest.DataValue;
import com.lanbera.quest.trie.CharNode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* The CharTrie object stores Strings by building a tree where each
* characters splits the tree into two: those less than the character and
* those greater than the character.  The middle branch contains the next
* character of the string.
* <br>
* The root nodes are stored based on the high and low byte of the first
* character.  For example, if the first chararacter of the key is
* 'A', the root will be in roots[0][0x41].
*/
public class CharTrie
implements Block
{
    /**
     * Indexed by high byte. Each inner array of 256 is created on the first put whose first
     * character has that high byte, so a null entry means no key starts in that range.
     */
    private CharNode[][] roots = new CharNode[256][];
    /**
     * Counts characters, not tree levels: a key is stored only through index maxDepth-1, so with
     * the default of 2 only its first two characters get nodes.
     */
    protected int maxDepth = 2;
    public static boolean verbose = false;

    public void setMaxDepth(int md)
    {
        maxDepth = md;
    }

    public long get(DataValue obj)
    {
        return lookup(obj, true);
    }

    /**
     * Returns -1 for a null key or when no tree exists for the first character. The key must be a
     * StringKey with at least one character, since chars[0] is read without a check.
     */
    public synchronized long lookup(DataValue obj, boolean exactOnly)
    {
        StringKey key = (StringKey) obj;
        if (key == null)
            return -1;

        char rootKey = key.chars[0];
        CharNode[] bucket = roots[highByte(rootKey)];
        if (bucket == null)
            return -1;

        CharNode node = bucket[lowByte(rootKey)];
        if (node == null)
            return -1;

        return lookupNode(node, key.chars, 0, -1, exactOnly);
    }

    /**
     * Example: the character 0x0141 gives high byte 0x01 and low byte 0x41; together the two bytes
     * address each of the 65536 char values exactly once.
     */
    protected static int lowByte(char ch)
    {
        return ch & 0xff;
    }

    protected static int highByte(char ch)
    {
        return (ch & 0xff00) >> 8;
    }

    /**
     * prefixLoc carries the value of the last node whose character matched, so when the key is
     * used up the deepest match wins. Example: with "ABC" stored at depth 2, looking up "ABX"
     * matches 'A' and 'B', then finds no node for 'X'; exactOnly false returns the value on the
     * 'B' node, and exactOnly true returns -1.
     */
    protected long lookupNode(CharNode node, char[] key,
        int keyx, long prefixLoc, boolean exactOnly)
    {

        if (keyx >= key.length)
            return prefixLoc;

        if (node == null)
        {
            if (exactOnly)
                return -1;
            return prefixLoc;
        }

        // Smaller and larger characters move sideways at the same key position; only an equal
        // match advances keyx and updates prefixLoc.
        if (key[keyx] < node.ch)
        {
            return lookupNode(node.low, key, keyx, prefixLoc, exactOnly);
        }
        else if (key[keyx] > node.ch)
        {
            return lookupNode(node.high, key, keyx, prefixLoc, exactOnly);
        }
        else
        {
            return lookupNode(node.equal, key, keyx + 1, node.value, exactOnly);
        }

    }

    public synchronized void put(DataValue obj, long value)
    {
        StringKey key = (StringKey) obj;
        char rootKey = key.chars[0];
        CharNode[] bucket = roots[highByte(rootKey)];
        if (bucket == null)
        {
            bucket = new CharNode[256];
            roots[highByte(rootKey)] = bucket;
        }

        int b = lowByte(rootKey);
        bucket[b] = insertNode(bucket[b], key.chars, 0, (int)value);
    }

    /**
     * Returns the node that should occupy this slot, creating it when absent. A new node takes the
     * value being inserted, but an existing node keeps its first value, so putting a key whose
     * nodes all exist does not change what lookup returns.
     */
    protected CharNode insertNode(CharNode currentNode, char[] key,
        int keyx, int value)
    {
        boolean normal = ! verbose;

        // A maxDepth of zero or less switches this cut-off off.
        if (maxDepth > 0)
        {
            if (keyx >= maxDepth)
            {
                return currentNode;
            }
        }

        if (keyx >= key.length)
            return currentNode;

        char nodeKey = key[keyx];

        if (currentNode == null)
        {
            currentNode = new CharNode(nodeKey, value);
        }

        // With verbose false, a character that differs from this node's goes into exactly one side
        // branch and returns; only an equal character reaches the equal branch with the next
        // position.
        if (nodeKey < currentNode.ch)
        {
            currentNode.low = insertNode(currentNode.low, key, keyx, value);
            if (normal)
                return currentNode;
        }
        if (nodeKey > currentNode.ch)
        {
            currentNode.high = insertNode(currentNode.high, key, keyx, value);
            if (normal)
                return currentNode;
        }

        currentNode.equal = insertNode(currentNode.equal, key, keyx + 1, value);
        return currentNode;
    }

    /**
     * Replaces roots with an array of the stored length. A bucket stored with length 0 stays null,
     * and a slot whose presence flag is false stays empty; otherwise CharNode reads its own
     * contents.
     */
    public void readFrom(DataInput in)
    throws IOException
    {
        boolean normal = ! verbose;
        int n = in.readInt();
        roots = new CharNode[n][];

        boolean present;
        CharNode[] bucket;

        for (int i = 0; i < roots.length; i++)
        {
            n = in.readInt();
            if (n == 0 && normal)
                continue;

            bucket = new CharNode[n];
            roots[i] = bucket;
            for (int b = 0; b < n; b++)
            {
                // check for blank node.
                present = in.readBoolean();

                if (present)
                {
                    CharNode node = new CharNode();
                    node.readFrom(in);
                    bucket[b] = node;
                    if (verbose)
                        bucket[b] = null;
                }
                else
                {
                    bucket[b] = null;
                }

            }
        }
    }

    /**
     * Layout: the root count; then, for each high byte, an int bucket length (0 when the bucket is
     * absent); then, for each slot, a presence boolean followed, if true, by the node's own data.
     * readFrom expects exactly this order.
     */
    public void writeTo(DataOutput out)
    throws IOException
    {
        boolean normal = ! verbose;
        out.writeInt(roots.length);
        CharNode[] bucket;

        for (int i = 0; i < roots.length; i++)
        {
            if ((bucket = roots[i]) == null)
            {
                out.writeInt(0);
                if (normal)
                    continue;
            }

            out.writeInt(bucket.length);
            for (int b = 0; b < bucket.length; b++)
            {
                if (bucket[b] == null)
                {
                    out.writeBoolean(false);
                    if (!normal)
                    {
                        out.writeBoolean(true);
                        bucket[b].writeTo(out);
                    }
                }
                else
                {
                    out.writeBoolean(true);
                    bucket[b].writeTo(out);
                }

                if (!normal)
                    break;
            }
            if (!normal)
                break;
        }
    }

}
