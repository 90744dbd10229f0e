/*
 * Keeps IndexFieldInfo objects in a Hashtable keyed by name, and serializes the whole table as one
 * object. get returns null for an unknown name, and contains relies on that.
 */
package com.lanbera.quest.content;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class IndexFieldsRegistry implements QSerializable
	{
	private Hashtable fields=new Hashtable();
	public void deserialize(QuestDeserializer in) throws IOException
		{
		// Replaces the whole table with the one read back; the cast fails if the stream holds
		// another type there.
		fields=(Hashtable)in.readObject();
		}

	public void serialize(QuestSerializer out) throws IOException
		{
		out.writeObject(fields);
		}

	/**
	 * Null is ignored; an entry with the same name is replaced.
	 */
	public void put(IndexFieldInfo field)
		{
		if(field!=null)
			fields.put(field.getName(), field);
		}

	public IndexFieldInfo get(String name)
		{
		return (IndexFieldInfo)fields.get(name);
		}

	public boolean contains(String name)
		{
		return fields.get(name) != null;
		}

	public Enumeration elements()
		{
		return fields.elements();
		}


	}
