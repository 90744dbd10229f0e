/*
 * Sets the contract for deciding how a source field with no explicit mapping is indexed.
 * getHandlingRules takes a field name and an IndexFieldsRegistry and returns HandlingRule entries.
 * Each HandlingRule holds an output field name, the indexed, tokenized and stored flags, and a
 * boost. It turns those flags into the FieldStorage and FieldIndexMode values, and it is
 * serialized field by field.
 */
package com.lanbera.quest.content;

import com.lanbera.quest.FieldIndexMode;
import com.lanbera.quest.FieldStorage;
import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;

import java.io.IOException;

public interface DefaultContentFieldHandlingRule extends QSerializable
	{
	/**
	 * May return null when no rule applies, as SimpleDefaultHandlingRule does, so callers must
	 * check for null.
	 */
	public HandlingRule[] getHandlingRules(String name, IndexFieldsRegistry registry);


	public class HandlingRule implements QSerializable
		{
		private String name;
		private float boost=1.0f;
		private boolean indexed;
		private boolean tokenized;
		private boolean stored;

		/**
		 * Package-private, so only classes in this package can build a populated rule; the
		 * no-argument constructor leaves every flag false and boost at 1.0.
		 */
		HandlingRule(String name, boolean indexed, 
			boolean tokenized, boolean stored, float boost)
			{this.name=name;
			this.indexed=indexed;
			this.tokenized=tokenized;
			this.stored=stored;
			this.boost=boost;
			}

		public HandlingRule() {}
		public float getBoost()
			{
			return boost;
			}

		public boolean isIndexed()
			{
			return indexed;
			}

		public String getName()
			{
			return name;
			}

		public boolean isStored()
			{
			return stored;
			}

		public boolean isTokenized()
			{
			return tokenized;
			}

		/**
		 * Reads stored, indexed, tokenized in that order, which matches serialize but not the
		 * constructor's argument order, so reordering either method corrupts every rule read back.
		 */
		public void deserialize(QuestDeserializer in) throws IOException
			{
			name=(String)in.readObject();
			stored=in.readBoolean();
			indexed=in.readBoolean();
			tokenized=in.readBoolean();
			boost=in.readFloat();
			}

		public void serialize(QuestSerializer out) throws IOException
			{
			out.writeObject(name);
			out.writeBoolean(stored);
			out.writeBoolean(indexed);
			out.writeBoolean(tokenized);
			out.writeFloat(boost);
			}
		public FieldStorage getStoreType()
			{
			if(stored)return FieldStorage.STORED;
			return FieldStorage.NOT_STORED;
			}

		/**
		 * tokenized counts only when indexed is true: indexed=false gives NOT_INDEXED even when
		 * tokenized is set.
		 */
		public FieldIndexMode getIndexType()
			{
			if(indexed)
				return (tokenized?FieldIndexMode.INDEXED_TOKENIZED:FieldIndexMode.INDEXED);
			else return FieldIndexMode.NOT_INDEXED;
			}

		}
	}
