/*
 * Describes one named index: its kind, a count that QuestIndex turns into file names, an offset, a
 * KeyStore whose concrete class depends on the kind, a state byte and an optional word set.
 * readFrom and writeTo handle the same fields in the same order, with a boolean flag in front of
 * the optional tree.
 */
package com.lanbera.quest.index;

import com.lanbera.quest.trie.WordTree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class IndexEntry {

	protected String name;
	protected int kind;
	protected int count;
	protected com.lanbera.quest.KeyStore store;
	protected long offset = 0;
	/**
	 * Holds one of the three STATE constants; QuestIndex.openTree returns null for any other
	 * value.
	 */
	protected byte state = STATE_NONE;
	public static final byte STATE_NONE = 0;
	public static final byte STATE_TREE = 1;
	public static final byte STATE_LOADED = 2;
	protected com.lanbera.quest.trie.StringSet tree;
	
	

	public IndexEntry() { 
	}

	public IndexEntry(String nameA, int kindA, int countA, com.lanbera.quest.KeyStore storeA) {
		name = nameA;
		kind = kindA;
		count = countA;
		store = storeA;
	}
	public String getName() { 
		return name;
	}
	public int getKind() { 
		return kind;
	}
	public int getCount() { 
		return count;
	}
	public com.lanbera.quest.KeyStore getStore() { 
		return store;
	}
	public long getOffset() { 
	 	return offset;
	}
	public byte getState() { 
		return state;
	}
	public void setState(byte state) { 
		this.state = state;
	}
	/**
	 * Creates an empty WordTree only when no tree exists, optional is true and kind is 1, and then
	 * moves state from STATE_NONE to STATE_LOADED. With optional false it just returns the current
	 * tree, which may be null.
	 */
	protected com.lanbera.quest.trie.StringSet loadTree(boolean optional) {
		if (tree == null && optional && this.kind == 1) {
			tree = new com.lanbera.quest.trie.WordTree();
			if (this.state == STATE_NONE)
				this.state = STATE_LOADED;
		}
		return tree;
	}

	public synchronized void readFrom(DataInput input) throws IOException {
		
		name = input.readUTF();
		kind = input.readInt();
		count = input.readInt();
		offset = input.readLong();
		// The concrete store type is chosen from the kind read just before, so the kind must
		// precede the store in the stream.
		store = com.lanbera.quest.KeyStoreFactory.create(kind);
		store.readFrom(input);
		state  = input.readByte();
		boolean hasTree = input.readBoolean();
		if (hasTree) {
			tree = new WordTree();
			tree.readFrom(input);
			if (KeyValue.guard != 0)
				tree = null;
		} else 
			tree = null;
	}
	
	/**
	 * The store must be non-null here, and the field order must match readFrom exactly.
	 */
	public synchronized void writeTo(DataOutput output) throws IOException { 
		
		output.writeUTF(name);
		output.writeInt(kind);
		output.writeInt(count);
		output.writeLong(offset);
		store.writeTo(output);
		output.writeByte(state);
		if (tree != null) {
			output.writeBoolean(true);
			tree.writeTo(output);
			return;
		}
			output.writeBoolean(false);
	}
}
