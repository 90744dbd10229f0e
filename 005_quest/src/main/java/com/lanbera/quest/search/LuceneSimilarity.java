package com.lanbera.quest.search;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;

/**
 * QuestSimilarity whose length norm is the inverse square root of the token count.
 */
public class LuceneSimilarity extends QuestSimilarity implements QSerializable
{
	public LuceneSimilarity()
	{}

	/**
	 * Example: 4 tokens give 0.5 and 100 give 0.1; 0 tokens give positive infinity in float
	 * division.
	 */
	@Override
	public float lengthNorm(
		String fieldName,
		int	numTokens)
	{
		return (float)(1.0 / Math.sqrt(numTokens));
	}

	//

	@Override
	public void deserialize(QuestDeserializer in)
	{}

	@Override
	public void serialize(QuestSerializer out)
	{}
} // LuceneSimilarity
