/*
 * Scores a document by its raw term frequency alone, capped at Integer.MAX_VALUE; every other
 * argument is ignored.
 */
package com.lanbera.quest;

public class TermFrequencyRanking implements RankingAlgorithm
{
	public int calcRelevance (long docId, long termFreq, long docFreq, long totalDocs, 
		long totalTerms, long docLength, long averageDocLength)
	{
		if (termFreq > Integer.MAX_VALUE)
		{
			return Integer.MAX_VALUE ;
		}
		else
		{
			return (int) termFreq ;
		}
	}
}
