package com.lanbera.quest;

/**
 * The best documents of a search, best first, and the number of all matching documents.
 */
public class TopDocs
{
	public int totalHits;
	public ScoreDoc[] scoreDocs;

	public TopDocs(int totalHits, ScoreDoc[] scoreDocs)
	{
		this.totalHits = totalHits;
		this.scoreDocs = scoreDocs;
	}
}
