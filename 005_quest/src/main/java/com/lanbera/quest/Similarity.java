package com.lanbera.quest;

import org.apache.lucene.search.DefaultSimilarity;

/**
 * Scoring of a searcher and of an indexer. lengthNorm(String, int) gives the weight of a field by
 * its number of tokens.
 */
public class Similarity extends DefaultSimilarity
{
	public Similarity()
	{
	}
}
