package com.lanbera.quest;

/**
 * Scores a document as an int from hit counts and lengths given by the caller.
 */
public interface RankingAlgorithm {

  /** Calculates the relevance score of a document. */

  	public int calcRelevance (long totalHits, long mostCommonHits, long docLength, 
    	long genTotalHits , long maxDocLength, long selectedWords, long docsHitFraction);
}
