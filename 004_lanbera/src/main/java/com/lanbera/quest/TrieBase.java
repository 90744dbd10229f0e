package com.lanbera.quest;

/**
 * Base of the trie maps.
 */
public abstract class TrieBase {
    /**
     * Keys are cut to this many characters; zero or less keeps whole keys.
     */
    protected int maxKeyLength = 0;
}
