/*
 * Keeps a set of words in the ternary tree. A word is marked by storing 1 on the node of its last
 * character, while nodes created only as prefixes get 0, so a prefix of a stored word is not
 * itself a member. Depth is unlimited, and the empty string always counts as present but is never
 * stored.
 */
package com.lanbera.quest.trie;

public class WordTree extends TernaryTree implements StringSet {
	
	public WordTree() {
		maxDepth = -1;
	}
	public boolean contains (String word) {
		if (word.length() == 0)
			return true;
		else
			return contains(new StringKey(word));
	}
	/**
	 * Membership needs a positive value, because an exact lookup yields -1 for a missing path and
	 * 0 for a prefix-only node.
	 */
	public boolean contains (com.lanbera.quest.DataValue key) {
		if (get(key) > 0)
			return true;
		else
			return false;
	}
	public void add (String word) {
		if (word.length() == 0)
			return;
		else
			add(new StringKey(word));
	}
	public void add (com.lanbera.quest.DataValue key) {
		put(key, 1);
	}
	// depth stays unlimited for word trees
	public void setMaxDepth(int depth) {
	}
	/**
	 * Unlike the base class, the value goes only to the last character's node and is set even when
	 * that node already exists, so adding "car" after "cart" marks the r node.
	 */
	protected CharNode insertNode(CharNode n, char c[], int i, int value) {
		if (i >= c.length)
			return n;
		char c2 = c[i];
		if (n == null)
			n = new CharNode(c2, i == c.length - 1 ? value : 0);
		if (c2 < n.ch) {
			n.low = insertNode(n.low, c, i, value);
			if (guard == 0)
				return n;
		}
		if (c2 > n.ch) {
			n.high = insertNode(n.high, c, i, value);
			if (guard == 0)
				return n;
		}
		if (i == c.length - 1) {
			n.value = value;
			if (guard == 0)
				return n;
		}
		n.equal = insertNode(n.equal, c, i + 1, value);
		return n;
	}


}
