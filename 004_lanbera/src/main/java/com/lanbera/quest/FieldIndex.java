package com.lanbera.quest;

import java.io.IOException;

/**
 * Receives the postings of one index field while documents are indexed.
 */
public interface FieldIndex
{
	/**
	 * Records that the term occurs in the given document (numbered from 1) with the given
	 * weighted count.
	 */
	void addTerm (IndexTerm term, long document, int count) throws IOException, IndexException ;
}
