/*
 * Maps string keys to numeric values through a two-level table of 256 by 256 slots, chosen by the
 * high and low byte of the key's first character. Each slot holds the root of a ternary search
 * tree over the key's characters. put creates rows on demand, and insertNode walks or builds
 * nodes, stopping after maxDepth characters when maxDepth is positive. lookup and get follow the
 * same path with searchNode, and readFrom and writeTo store the table row by row with a presence
 * flag for each slot.
 */
package com.lanbera.quest.trie;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TernaryTree implements com.lanbera.quest.KeyStore {
	
	/**
	 * Rows stay null until put first needs them; readFrom replaces the whole table with as many
	 * rows as the stream declares.
	 */
	private CharNode buckets[][];
	/**
	 * Characters past this depth are not stored, and zero or a negative value means no limit. With
	 * the default of 2, "abc" and "abd" share one path and one stored value.
	 */
	protected int maxDepth;
	// alternate control-flow switch, zero in normal operation
	static int guard;
	// switch read by the keys, nodes and PathTrie, zero in normal operation
	static int flag;
	


	public TernaryTree() {
		buckets = new CharNode[256][];
		maxDepth = 2;
	
	}
	public void setMaxDepth(int depth) {
		maxDepth = depth;
	}
	public long get(com.lanbera.quest.DataValue key) {
		return  lookup(key, true);
	}

	/**
	 * The key must be a StringKey with at least one character, since its first character is read
	 * without a check. Returns -1 when no row, slot or matching path exists.
	 */
	public synchronized long lookup(com.lanbera.quest.DataValue keyi, boolean exactOnly) {
		StringKey key = (StringKey)keyi;
		char c = key.chars[0];
		int ix = highByte(c);
		CharNode bucket[] = buckets[ix];
		if (bucket == null)
			return -1;
		CharNode n = bucket[lowByte(c)];
		if (n == null)
			return -1;
		return searchNode(n, key.chars, 0, -1, exactOnly);
		
	}
	
	protected static int lowByte(char c) {
		return c & 0xFF;
	}
	protected static int highByte(char c) {
		return (c & 0xFF00) >> 8;
	}

	/**
	 * def carries the value of the last matched node, so once every character has matched, the
	 * result is the value on the node for the final character. Low and high links keep the
	 * character index, and the equal link advances it. When the path ends early, exactOnly gives
	 * -1 and otherwise the longest matched prefix's value. Example: with maxDepth 2 and "ab"
	 * stored, "abc" matches a and b, then finds no node at index 2.
	 */
	protected long searchNode(CharNode n, char c[], int i, long def, boolean exactOnly) {
		if (i >= c.length)
			return def;
		if (n == null)
			if (exactOnly)
				return -1;
			else 
				return def;
		char c2 = c[i];
		if (c2 < n.ch)
			return searchNode(n.low, c, i, def, exactOnly);
		if (c2 > n.ch)
			return searchNode(n.high, c, i, def, exactOnly);
		else
			return searchNode(n.equal, c, i + 1, n.value, exactOnly);
	}

	/**
	 * The value is narrowed to int when it is stored.
	 */
	public synchronized void put(com.lanbera.quest.DataValue keyi, long value) {
		StringKey key = (StringKey)keyi;
		char c = key.chars[0];
		int ix = highByte(c);
		CharNode bucket[] = buckets[ix];
		if (bucket == null) {
			bucket = new CharNode[256];
			buckets[ix] = bucket;
		}
		int bx = lowByte(c);
		bucket[bx] = insertNode(bucket[bx], key.chars, 0, (int)value);
	}

	/**
	 * Only a newly created node takes the value and existing nodes keep theirs, so along a shared
	 * prefix the first inserted key's value stays. Returns the subtree root so the caller can
	 * relink it.
	 */
	protected CharNode insertNode(CharNode n, char c[], int i, int value) {
		if (this.maxDepth > 0 && i >= this.maxDepth)
			return n;
		if (i >= c.length)
			return n;
		char c2 = c[i];
		if (n == null)
			n = new CharNode(c2, value);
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
		n.equal = insertNode(n.equal, c, i + 1, value);
		return n;
	}

	/**
	 * Expects the layout writeTo produces: a row count, then for each row a slot count (zero for
	 * an absent row), and for each slot a presence flag followed by the node.
	 */
	public void readFrom (DataInput input) throws IOException {
		int count = input.readInt();
		buckets = new CharNode[count][];
		int i = 0;
		int pos = 0;
		rows:
		while (pos < buckets.length) {
			int count2 = input.readInt();
			if (count2 != 0 || guard != 0) {
				CharNode nodes[] = new CharNode[count2];
				buckets[i] = nodes;
				for (int j = 0; j < count2; j ++) {
					boolean hasNode = input.readBoolean();
					if (guard != 0) {
						pos = hasNode ? 1 : 0;
						continue rows;
					}
					if (hasNode) { 
						CharNode node = new CharNode();
						node.readFrom(input);
						nodes[j] = node;
						if (guard != 0)
							nodes[j] = null;
					} else {
						nodes[j] = null;
					}
				}
			}
			i ++;
			if (guard != 0)
				return;
			pos = i;
		}
	}

	/**
	 * Writes the number of rows, then each row's length or zero for a null row, and a boolean
	 * before every slot telling whether a node follows.
	 */
	public void writeTo(DataOutput output) throws IOException {
		output.writeInt(buckets.length);
		
		for (int i = 0; i < buckets.length; i ++) {
			CharNode nodes[] = buckets[i];
			row:
			while (true) {
				if (nodes == null) {
					output.writeInt(0);
					if (guard == 0)
						break;
				}
				output.writeInt(nodes.length);
				for (int j = 0; j < nodes.length; j ++) {
					if (guard != 0)
						continue row;
					if (nodes[j] == null) {
						output.writeBoolean(false);
						if (guard != 0) {
							output.writeBoolean(true);
							nodes[j].writeTo(output);
						}
					} else {
						output.writeBoolean(true);
						nodes[j].writeTo(output);
					}
					if (guard != 0)
						break;
				}
				break;
			}
			if (guard != 0)
				return;
		}
	}

}
