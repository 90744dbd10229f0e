/*
 * Combines filters with a bitwise AND, so a document passes only if every component filter matches
 * it. combine extends a combiner on the left instead of nesting it, and matching starts from the
 * first filter's bits and folds in the rest in order.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.IndexReader;
import com.lanbera.quest.Filter;

import java.io.IOException;
import java.util.BitSet;

/**
 * Composite filter that applies certain BITWISE operation to filter's operations.
 */
public class FilterCombiner extends Filter {
	/**
	 * Join filters with AND operation.
	 */
	public static Filter combine(final Filter filter1, final Filter filter2) {
		// A null side leaves the other unchanged, so combine(null, null) is null and callers can
		// start a chain from no filter.
		if (filter1 == null)
			return filter2;
		if (filter2 == null)
			return filter1;
		// Only a combiner on the left is extended, into a new array: combine({A,B}, C) gives
		// {A,B,C}, while combine(A, {B,C}) nests as {A,{B,C}}.
		if (filter1 instanceof FilterCombiner) {
			final Filter[] existing = ((FilterCombiner) filter1).filters;
			final Filter[] extended = new Filter[existing.length + 1];
			System.arraycopy(existing, 0, extended, 0, existing.length);
			extended[existing.length] = filter2;
			return new FilterCombiner(extended);
		} else {
			return new FilterCombiner(new Filter[] { filter1, filter2 });
		}
	}

	// Bitwise operations between filters:
	private static final int OP_AND = 1;
	private Filter[] filters = null;

	public FilterCombiner(final Filter[] filters) {
		this.filters = filters;
	}

	@Override
	public BitSet matchBits(final IndexReader reader) throws IOException {
		return matchBitsWithOp(reader, OP_AND);
	}

	public BitSet matchBitsWithOp(final IndexReader reader, final int op) throws IOException {
		// Each following filter modifies the first filter's BitSet in place; the array needs at
		// least one filter.
		final BitSet bits = filters[0].matchBits(reader);
		for (int i = 1; i < filters.length; i++) {
			applyOperation(bits, reader, op, filters[i]);
		}

		return bits;
	}

	private static void applyOperation(final BitSet bits, final IndexReader reader, final int op, final Filter filter)
			throws IOException {
		// Codes 0 to 3 map to BitSet or, and, andNot and xor; any other code falls back to AND.
		switch (op) {
		case 0:
			bits.or(filter.matchBits(reader));
			break;
		case 1:
			bits.and(filter.matchBits(reader));
			break;
		case 2:
			bits.andNot(filter.matchBits(reader));
			break;
		case 3:
			bits.xor(filter.matchBits(reader));
			break;
		default: // same as a AND op
			applyOperation(bits, reader, 1, filter);
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());
		buffer.append('{');
		for (int i = 0; i < filters.length; i++)
			buffer.append(filters[i]).append(',');
		buffer.append('}');
		return buffer.toString();
	}
}
