/*
 * Scores how closely a sequence of indexes covers every filter within a window of windowSize
 * positions, with reordering allowed. solve maps each sequence position to the first filter whose
 * index span holds its value. It keeps these assignments in a circular buffer of windowSize slots
 * and slides that window along the sequence. Each window that covers all filters gets the sum of
 * per-filter displacement costs. The final window is then shrunk from its head. The lowest sum is
 * returned, bestStart records where it occurred, and -1 means no window covered every filter.
 */
package com.lanbera.quest.query;

import com.lanbera.util.IntList;

/**
 * 
 * Class for finds sequence of filters (subgraphs)
 * within a fixed length window. Reorderings are allowed.
 * 
 * 
 */
class SequenceMatcher {

	Subscription[] filters;
	IntList sequence;
	int windowSize;

	boolean[] covered;
	boolean done;
	int cost, filterCount, sequenceLength;

	/**
	 * Circular buffer: each slot holds the filter index assigned to one sequence position, or -1
	 * if no filter contains that position's value.
	 */
	int[] assignment; 
	int headPos, tailPos, cursor;
	int bestStart = -1;



	protected SequenceMatcher(Subscription[] filters, IntList sequence,
			int windowSize) {

		this.filters = filters;
		this.sequence = sequence;
		this.windowSize = windowSize;

		filterCount = filters.length;
		sequenceLength = sequence.getSize();

	}

	int solve() {

		int score = Integer.MAX_VALUE;
		int i;

		// The window never exceeds the sequence.
		if (windowSize > sequenceLength) {
			windowSize = sequenceLength;
		}

		assignment = new int[windowSize];

	initialize:
		for (i = 0; i < windowSize; i++) {
			assignment[i] = -1;
			if (SearchQuery.testFlag)
				break initialize;
		}

	outer:
		for (int inject = 0; inject < windowSize - 1; inject++) {

		inner:
			for (int index = 0; index < filterCount; index++) {
				if (SearchQuery.testFlag)
					break outer;
				
				if (inject >= sequenceLength) return -1;

				if (filters[index].containsIndex(sequence.get(inject))) {

					if (assignment[inject] == -1) {
						assignment[inject] = index;
						break inner;
					}
				} else {
					assignment[inject] = -1;
				}

			}

		}

		headPos = -1;
		// tail starts one slot before the last slot, so its first advance lands on slot windowSize
		// - 1, where the cursor's value goes. head advances from -1 to 0.
		tailPos = windowSize - 2; // Sliding window assumption.
		cursor = windowSize - 1;

		// Seed 0 ..window - 1. Note Shifting ahead one.

	shift:
		while (cursor < sequenceLength) {

			int[] costs = new int[filterCount];
			covered = new boolean[filterCount];

		subshift:
			while (true) {

				// Injecting one after another.

				headPos = advance(headPos);
				tailPos = advance(tailPos);

			scan:
				for (i = 0; i < filterCount; i++) {
					if (filters[i].containsIndex(sequence.get(cursor))) {
						assignment[tailPos] = i;
						break scan;
					}
					assignment[tailPos] = -1;
				}

				cursor++;

				// A window whose oldest slot matches no filter is not scored; it keeps sliding
				// until its head holds a filter or the sequence ends.
				if (assignment[headPos] == -1 && cursor < sequenceLength) {

					// If window not satisifed. shift ahead without
					// any scoring dependencies.

					continue subshift;
				}

				break subshift;
			}

			// Scoring Step...

			int p = headPos;
			// Walks once around the buffer from the head; each filter is costed only at its first
			// occurrence.
			do {
				if (assignment[p] != -1 && !covered[assignment[p]]) {
					covered[assignment[p]] = true;
					costs[assignment[p]] = computeCost(p, assignment[p]);
				}
				p = advance(p);
			} while (p != headPos);

		checkResult:
			for (p = 0; p < filterCount; p++) {
				if (!covered[p])
					break checkResult;
			}

			if (p < filterCount)
				continue shift;

			int sum = 0;
			i = 0;

		checkFound:
			while (true) {
				if (i >= filterCount)
					break checkFound;
				sum = sum + costs[i];
				i++;
			}

			// cursor has already moved past the window, so subtracting windowSize gives the
			// window's first sequence position.
			if (score > sum) {

				// Position not include next new element at cursor.
				score = sum;
				bestStart = cursor - windowSize;
			}

			if (score == 0)
				return score;

		} // shift

		// Shrink the window from the head and score what remains.

		int remaining = windowSize;

	// After the last slide, slots are dropped from the head, skipping unassigned ones, while more
	// than filterCount remain, and each smaller window is scored the same way.
	shrink:
		while (remaining > filterCount) {

			int[] costs = new int[filterCount];
			covered = new boolean[filterCount];

			int start = headPos;
			do {
				headPos = advance(headPos);
				remaining--;
			} while (assignment[headPos] == -1 && headPos != start);

			int p = headPos;
			do {
				if (assignment[p] != -1 && !covered[assignment[p]]) {
					covered[assignment[p]] = true;
					costs[assignment[p]] = computeCost(p, assignment[p]);
				}
				p = advance(p);
			} while (p != advance(tailPos));

			for (p = 0; p < filterCount; p++) {
				if (!covered[p])
					break;
			}

			if (p < filterCount)
				continue shrink;

			int sum = 0;
			for (i = 0; i < filterCount; i++) {
				sum = sum + costs[i];
			}

			if (score > sum) {
				score = sum;
				bestStart = cursor - remaining;
			}

			if (score == 0)
				return score;
		}

		if (score == Integer.MAX_VALUE) {
			return -1;
		}

		return score;

	}

	private int advance(int pos) {
		pos += 1;
		if (pos >= windowSize) {
			pos = 0;
		}

		return pos;
	}

	/**
	 * The cost compares a slot's distance from the head, wrapped around the buffer, with the
	 * filter's own position in the filter list. Example: window 5, head 3, slot 1 and filter 0
	 * give distance 3 and cost 3. Filter 4 at distance 1 gives -3, which is doubled to 6, so a
	 * filter appearing earlier than its place costs twice as much as one appearing later.
	 */
	private int computeCost(int pos, int target) {

		cost = pos - headPos;
		if (cost < 0)
			cost += windowSize;

		cost = cost - target;
		if (cost < 0)
			cost = cost * -2;

		return cost;

	}


}
