/*
 * Holds a long key with an int value, compares and hashes by the key alone, and serializes both as
 * variable-length numbers through RecordCodec. sortByKey builds a new vector in ascending key
 * order. It appends each element whose key exceeds the largest seen so far and places every other
 * element by a binary search in insertSorted.
 */
package com.lanbera.quest.index;

import com.lanbera.storage.RecordCodec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class KeyValue {
	
	private long key;
	private int value;
	// alternate control-flow switch, zero in normal operation
	static int guard;
	
	public KeyValue () {
	}
	public KeyValue (long key, int value) {
		this.key = key;
		this.value = value;
	}
	public long getKey() { return key; }
	public int getValue() { return value; }
	
	/**
	 * Equality ignores the value, so two pairs with the same key and different values are equal;
	 * hashCode folds only the key to stay consistent with this.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof KeyValue)
			if (((KeyValue)obj).getKey() == this.getKey())
				return true;
		return false;
	}
	public int hashCode() {
		return (int)(key ^ (key >>> 32));
	}
	/**
	 * Reads the key and then the value, in the order writeTo writes them; the value travels as a
	 * variable-length long and is narrowed back to int.
	 */
	public void readFrom (DataInput input) throws IOException {
		key = RecordCodec.readVarLong(input);
		value = (int)RecordCodec.readVarLong(input);
	}
	public void writeTo (DataOutput output) throws IOException {
		RecordCodec.writeVarLong(output, this.key);
		RecordCodec.writeVarLong(output, value);
	}
	/**
	 * Returns a new vector in ascending key order and only enumerates the input, whose elements
	 * must all be KeyValue. Example with keys 5, 9, 7: 5 and 9 are appended because each exceeds
	 * the running maximum; 7 is not above 9, so insertSorted searches indices 0..1 and places it
	 * between them, giving 5, 7, 9.
	 */
	public static Vector sortByKey(Vector elements) {
		Vector result = new Vector();
		// last starts at zero, so a first key of zero or below reaches the isEmpty branch instead.
		long last = 0;
		int ix = 0;
		for (Enumeration e = elements.elements(); e.hasMoreElements();) {
			KeyValue kvp = (KeyValue)e.nextElement();
			if (kvp.getKey() > last) {
				last = kvp.getKey();
				result.addElement(kvp);
			} else if (result.isEmpty()) {
				result.addElement(kvp);
			} else {
				// ix counts the elements processed so far, which equals result's size, so ix - 1
				// is its last index.
				KeyValue.insertSorted(result, kvp, 0, ix - 1);
			}
			ix ++;
		}	
		return result;
	}
	/**
	 * Binary search over seq[first..last], which must be sorted and non-empty. A smaller key
	 * recurses left and an equal or larger key recurses right, so a key equal to existing ones
	 * lands after them once the range shrinks to one slot.
	 */
	private static void insertSorted(Vector seq, KeyValue kvp, int first, int last) {
		int c = (first + last) /2;
		boolean singleElement = first == last;
		KeyValue cand = (KeyValue)seq.elementAt(c);
		if (kvp.getKey() - cand.getKey() < 0) {
			if (singleElement || first == c) {
				seq.insertElementAt(kvp, c);
			} else
				insertSorted(seq, kvp, first, c - 1);
			return;
		}
		if (singleElement) {
			if (seq.size() == c) {
				seq.addElement(kvp);
			} else
				seq.insertElementAt(kvp, c + 1);
			return;
		}
		insertSorted(seq, kvp, c + 1, last);
	}
}
