/*
 * Keeps a set of strings in CharTrie's tree, storing 1 on the node where each added string ends
 * and 0 on nodes that are only passed through. Membership tests go through the exact lookup in
 * get, so containsPrefix and isPrefixOf return true only when that whole string was added, or when
 * the argument is null or, for containsPrefix, an empty String.
 */
package com.lanbera.quest.index2;

import com.lanbera.quest.DataValue;
import com.lanbera.quest.trie.CharNode;

/**
* PrefixTrie extends CharTrie and marks the node at the last character
* of every added string.  It ignores maxDepth and always stores the
* whole string.
*/
public class PrefixTrie
extends CharTrie
implements FieldMatcher
{
    public PrefixTrie()
    {
        // Any value of zero or less switches off CharTrie's depth limit; the insertNode below has
        // no depth check either.
        maxDepth = -1;
    }

    public boolean containsPrefix(String prefix)
    {
        if (prefix == null || prefix.length() == 0)
            return true;
        return isPrefixOf(new StringKey(prefix));
    }

    public boolean isPrefixOf(DataValue obj)
    {
        if (obj == null)
            return true;
        return (get(obj) > 0);
    }

    public void add(String str)
    {
        // Empty strings are skipped because CharTrie.put reads the key's first character.
        if (str.length() == 0)
            return;
        add(new StringKey(str));
    }

    public void add(DataValue key)
    {
        put(key, 1);
    }

    /**
     * Example: adding "abc" creates 'a' and 'b' holding 0 and 'c' holding 1; adding "ab"
     * afterwards reaches the existing 'b' node and sets it to 1 at the last-character step.
     */
    protected CharNode insertNode(CharNode currentNode, char[] key,
        int keyx, int value)
    {
        boolean normal = ! verbose;

        if (keyx >= key.length)
            return currentNode;

        char nodeKey = key[keyx];

        if (currentNode == null)
        {
            currentNode = new CharNode(nodeKey,
            keyx == key.length - 1 ? value : 0);
        }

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

        if (keyx == key.length - 1)
        {
            currentNode.value = value;
            if (normal)
                return currentNode;
        }
        currentNode.equal = insertNode(currentNode.equal, key, keyx + 1, value);
        return currentNode;
    }

    public void setMaxDepth(int m)
    {
        // ignore max depth.
    }

}
