package com.lanbera.quest;

/**
 * Node of a ternary trie: a split character, the value of the key ending here (0 for none) and
 * the links to smaller, equal (next character) and greater nodes.
 */
public class TrieNode {
    public char splitChar;
    public long value;
    public TrieNode low;
    public TrieNode equal;
    public TrieNode high;

    public TrieNode(char splitChar, long value) {
        this.splitChar = splitChar;
        this.value = value;
    }
}
