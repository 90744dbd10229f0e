package com.lanbera.quest;

/**
 * A found document number and its score.
 */
public class ScoreDoc
{
	public int doc;
	public float score;

	public ScoreDoc(int doc, float score)
	{
		this.doc = doc;
		this.score = score;
	}
}
