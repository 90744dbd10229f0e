/*
 * Similarity whose length norm is always 1.0, so field length never affects scoring; it has no
 * state, so serialization reads and writes nothing.
 */
package com.lanbera.quest.search;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;
import com.lanbera.quest.Similarity;

public class QuestSimilarity extends Similarity implements QSerializable
{
	public QuestSimilarity()
	{}

	@Override
	public float lengthNorm(String fieldName, int numTokens)
	{ return 1.0f; }


	//

	public void deserialize(QuestDeserializer in)
	{}

	public void serialize(QuestSerializer out)
	{}
} // QuestSimilarity
