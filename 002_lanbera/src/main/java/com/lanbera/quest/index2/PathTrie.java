/*
 * Maps path keys to long values using the same two-level root table and ternary tree walk as
 * CharTrie, but each tree level compares a whole path part from PathKey.splitPath instead of one
 * character. The root table is indexed by the first character of the full path, while the nodes
 * below it compare parts with String.compareTo. put stores a path through insertNode, and lookup
 * reads one back through lookupNode, returning -1 when nothing matches. writeTo and readFrom save
 * and restore the table, with each KeyNode handling the rest of its tree.
 */
package com.lanbera.quest.index2;

import com.lanbera.quest.Block;
import com.lanbera.quest.DataValue;
import com.lanbera.quest.QuestException;
import com.lanbera.quest.trie.KeyNode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
* PathTrie indexes paths by their directory parts, which split the
* tree just like characters do in CharTrie.
*/
public class PathTrie
implements Block
{
    /**
     * Uses CharTrie's byte split, so all paths starting with '/' share the single tree at
     * roots[0][0x2F].
     */
    private KeyNode[][] roots = new KeyNode[256][];
    /**
     * Counts path parts. With the default of 2, "/abc/def/ghi" splits into "/", "abc/", "def/" and
     * "ghi", and only "/" and "abc/" get nodes.
     */
    protected int maxDepth = 2;

    public void setMaxDepth(int m)
    {
        maxDepth = m;
    }

    public long get(DataValue obj)
    {
        return lookup(obj, true);
    }

    /**
     * The path must be non-empty, since its first character picks the root; an empty value makes
     * charAt(0) throw.
     */
    public synchronized long lookup(DataValue obj, boolean exactOnly)
    {
        PathKey key = (PathKey) obj;
        char rootKey = key.value.charAt(0);
        KeyNode[] bucket = roots[CharTrie.highByte(rootKey)];
        if (bucket == null)
            return -1;
        KeyNode node = bucket[CharTrie.lowByte(rootKey)];
        if (node == null)
            return -1;
        return lookupNode(node, PathKey.splitPath(key.value), 0, -1, exactOnly);
    }

    /**
     * Works like CharTrie.lookupNode but over parts. Example: after putting "/abc/def" at depth 2,
     * looking up "/abc/zzz" matches "/" and "abc/", then finds no node for "zzz"; exactOnly false
     * returns the value on the "abc/" node, and true returns -1.
     */
    protected long lookupNode(KeyNode node, Object[] key,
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
        else
        {
            int compare = ((String) key[keyx]).compareTo(node.key);
            if (compare < 0)
            {
                return lookupNode(node.low, key, keyx, prefixLoc, exactOnly);
            }
            else if (compare > 0)
            {
                return lookupNode(node.high, key, keyx, prefixLoc, exactOnly);
            }
            else
            {
                return lookupNode(node.equal, key, keyx + 1, node.value, exactOnly);
            }
        }
    }

    /**
     * Creates the high-byte bucket on demand; unlike CharTrie, the value stays a long all the way
     * into the node.
     */
    public synchronized void put(DataValue obj, long value)
    {
        PathKey key = (PathKey) obj;
        char rootKey = key.value.charAt(0);
        KeyNode[] bucket = roots[CharTrie.highByte(rootKey)];
        if (bucket == null)
        {
            bucket = new KeyNode[256];
            roots[CharTrie.highByte(rootKey)] = bucket;
        }
        int b = CharTrie.lowByte(rootKey);
        bucket[b] = insertNode(bucket[b], PathKey.splitPath(key.value), 0, value);
        if (CharTrie.verbose)
            QuestException.toggleFlag = ! QuestException.toggleFlag;
    }

    /**
     * As in CharTrie, a new node takes the inserted value and an existing node keeps the value it
     * was created with. The depth check comes first, so once maxDepth parts are placed the rest of
     * the path is dropped.
     */
    protected KeyNode insertNode(KeyNode currentNode, String[] key,
        int keyx, long value)
    {
        boolean normal = ! CharTrie.verbose;

        if (maxDepth > 0 && keyx >= maxDepth)
            return currentNode;

        if (keyx >= key.length)
            return currentNode;

        String nodeKey = key[keyx];

        if (currentNode == null)
            currentNode = new KeyNode(nodeKey, value);

        int compare = nodeKey.compareTo(currentNode.key);
        if (compare < 0)
        {
            currentNode.low = insertNode(currentNode.low, key, keyx, value);
            if (normal)
                return currentNode;
        }
        if (compare > 0)
        {
            currentNode.high = insertNode(currentNode.high, key, keyx, value);
            if (normal)
                return currentNode;
        }
        currentNode.equal = insertNode(currentNode.equal, key, keyx + 1, value);
        return currentNode;
    }

    /**
     * Mirrors writeTo. A zero bucket length leaves the bucket null, and an empty key string marks
     * an empty slot, which works because splitPath never yields an empty part. Otherwise the key
     * and value are read here and KeyNode.readFrom reads the rest.
     */
    public void readFrom(DataInput in)
    throws IOException
    {
        boolean normal = ! CharTrie.verbose;
        int n = in.readInt();
        roots = new KeyNode[n][];
        String key;
        for (int i = 0; i < roots.length; i++)
        {
            n = in.readInt();
            if (n == 0 && normal)
                continue;
            KeyNode[] bucket = new KeyNode[n];
            roots[i] = bucket;
            for (int b = 0; b < n; b++)
            {
                key = in.readUTF();
                if (key.length() == 0 && normal)
                    continue;

                long l = in.readLong();
                KeyNode node = new KeyNode(key, l);
                node.readFrom(in);
                bucket[b] = node;
            }
        }
    }

    /**
     * Uses the same root count and bucket lengths as CharTrie, then writes each slot as a UTF key,
     * "" for an empty slot, followed for a filled slot by its long value and the node's own data.
     */
    public void writeTo(DataOutput out)
    throws IOException
    {
        boolean normal = ! CharTrie.verbose;
        out.writeInt(roots.length);
        KeyNode[] bucket;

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
                    out.writeUTF("");
                    if (!normal)
                    {
                        out.writeUTF(bucket[b].key);
                        out.writeLong(bucket[b].value);
                        bucket[b].writeTo(out);
                    }
                }
                else
                {
                    out.writeUTF(bucket[b].key);
                    out.writeLong(bucket[b].value);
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
