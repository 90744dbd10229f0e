/*
 * Objects implementing this write their own state to a serializer and restore it from a
 * deserializer.
 */
package com.lanbera.quest;

import java.io.IOException;

public interface QSerializable {

	public void serialize(QuestSerializer out) throws IOException;

	public void deserialize(QuestDeserializer in) throws IOException;

}
