package com.lanbera.quest.trie;

/**
 * Set of words stored in a tree.
 */
public interface StringSet {

    boolean contains(String word);

    void add(String word);
}
