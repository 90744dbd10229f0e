/*
 * Describes one index field: its name, a description, and the indexed, tokenized, stored and
 * hidden flags, which it converts to FieldStorage and FieldIndexMode. IndexFieldsRegistry keeps
 * instances by name, and SimpleDefaultHandlingRule copies their flags into a HandlingRule. The
 * constructor, deserialize and setName intern the name, so equal names share one String instance.
 */
package com.lanbera.quest.content;

import com.lanbera.quest.FieldIndexMode;
import com.lanbera.quest.FieldStorage;
import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;

public final class IndexFieldInfo implements QSerializable, Cloneable
	{
	private String name;
	private String description;

	private boolean indexed;
	private boolean tokenized;
	private boolean stored;
	private boolean hidden=false;

	public IndexFieldInfo()
		{
		}
	/**
	 * name must be non-null, because intern() on null throws NullPointerException.
	 */
	public IndexFieldInfo(String name, boolean indexed, 
	boolean tokenized, boolean stored)
		{
		this.name=name.intern();
		this.indexed=indexed;
		this.tokenized=tokenized;
		this.stored=stored;
		}

	/**
	 * Field order must stay the same as in serialize; a null name is accepted on read and left as
	 * is.
	 */
	public void deserialize(QuestDeserializer in)  throws java.io.IOException 
		{
		name=(String)in.readObject();
		description=(String)in.readObject();
		indexed=in.readBoolean();
		tokenized=in.readBoolean();
		stored=in.readBoolean();
		hidden=in.readBoolean();
		if(name!=null)name=name.intern();
		}
	public void serialize(QuestSerializer out)  throws java.io.IOException 
		{
		out.writeObject(name);
		out.writeObject(description);
		out.writeBoolean(indexed);
		out.writeBoolean(tokenized);
		out.writeBoolean(stored);
		out.writeBoolean(hidden);
		}
	/**
	 * A field-for-field copy; every field is a primitive or an immutable String, so the copy
	 * shares no mutable state with the original.
	 */
	public Object clone() throws CloneNotSupportedException
		{return super.clone();
		}
	public String getDescription()
		{
		return description;
		}

	public boolean isIndexed()
		{
		return indexed;
		}

	public String getName()
		{
		return name;
		}

	public boolean isHidden()
		{
		return hidden;
		}

	public boolean isStored()
		{
		return stored;
		}

	public boolean isTokenized()
		{
		return tokenized;
		}

	public void setDescription(String s)
		{
		description=s;
		}

	public void setIndexed(boolean v)
		{
		indexed=v;
		}

	/**
	 * A null argument throws NullPointerException from intern().
	 */
	public void setName(String s)
		{
		name=s.intern();
		}

	public void setHidden(boolean v)
		{
		hidden=v;
		}

	public void setStored(boolean v)
		{
		stored=v;
		}

	public void setTokenized(boolean v)
		{
		tokenized=v;
		}

	public FieldStorage getStoreType()
		{
		if(stored)return FieldStorage.STORED;
		return FieldStorage.NOT_STORED;
		}

	/**
	 * tokenized is ignored when indexed is false.
	 */
	public FieldIndexMode getIndexType()
		{
		if(indexed)
			return (tokenized?FieldIndexMode.INDEXED_TOKENIZED:FieldIndexMode.INDEXED);
		else return FieldIndexMode.NOT_INDEXED;
		}

	}
