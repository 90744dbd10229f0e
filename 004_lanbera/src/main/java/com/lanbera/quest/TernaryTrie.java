package com.lanbera.quest;

/**
 * Ternary trie map supporting arbitrary character words up to a specified
 * maximum length.
 */
public class TernaryTrie extends TrieBase {
    /**
     * Insert value for this key.
     *
     * @return the node for this position in the trie
     * @param chars char array representing current key
     * @param ki current char offset (index) in char array
     * @param value the value to map to this key
     * @param node the current trie node
     */
    protected TrieNode insert(TrieNode node, char[] chars, int ki, long value) {
        // A maxKeyLength of zero or less means no limit. With a limit of 3, "abcd" descends
        // through a, b and c only.
        if (maxKeyLength > 0) { // Truncating keys?
            if (ki >= maxKeyLength) { // At or past delim?
                return node; // Stop here!
            }
        }
        // Stop when no more characters in key. Without this test, this
        // code recurses without bound on duplicates since they all
        // end up at the same place in the trie.
        if (ki >= chars.length) {
            // An empty key returns here at once, so an empty trie stays null.
            return node;
        }

        char c = chars[ki];
        int lastIndex = chars.length - 1;
        if (maxKeyLength > 0) { // Truncated key ends at the last kept char
            lastIndex = Math.min(lastIndex, maxKeyLength - 1);
        }
        // A new node takes c as its split char, so it falls into the equal branch below. Only the
        // node for the key's last char starts with value; earlier ones start at 0.
        if (node == null) {
            long leafValue = value;
            if (ki != lastIndex) { // Not at leaf node?
                leafValue = 0; // yes, not leaf
            }
            node = new TrieNode(c, leafValue);
        }
        // Low and high links keep ki because c is not yet matched. Only the equal link advances to
        // the next char.
        if (c < node.splitChar) {
            node.low = insert(node.low, chars, ki, value);
        } else if (c > node.splitChar) {
            node.high = insert(node.high, chars, ki, value);
        } else {
            if (ki == lastIndex) {
                // A repeated key overwrites the stored value. For example, inserting "to" into an
                // empty trie makes 't' holding 0, with an equal child 'o' holding the value.
                node.value = value;
            } else {
                node.equal = insert(node.equal, chars, ki + 1, value);
            }
        }
        return node;
    }
}
