package com.lanbera.quest.util;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Parameters held in a Properties object.
 */
public class InitProperties implements InitParams, QSerializable
{
	private Properties properties;

	public InitProperties()
	{
		this(new Properties());
	}

	public InitProperties(Properties properties)
	{
		this.properties = properties;
	}

	public String getParam(String name)
	{
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	public Enumeration keys()
	{
		return properties.keys();
	}

	public void serialize(QuestSerializer out) throws IOException
	{
		out.writeObject(properties);
	}

	public void deserialize(QuestDeserializer in) throws IOException
	{
		properties = (Properties)in.readObject();
	}

	public String toString()
	{
		return properties.toString();
	}
}
