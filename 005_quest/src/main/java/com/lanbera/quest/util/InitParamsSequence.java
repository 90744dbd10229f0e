package com.lanbera.quest.util;

import com.lanbera.quest.QSerializable;
import com.lanbera.quest.QuestDeserializer;
import com.lanbera.quest.QuestSerializer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Two parameter sets looked up in order: a name set in the first wins over the second. The
 * second may be null.
 */
public class InitParamsSequence implements InitParams, QSerializable
{
	private InitParams first;
	private InitParams second;

	public InitParamsSequence()
	{
	}

	public InitParamsSequence(InitParams first, InitParams second)
	{
		this.first = first;
		this.second = second;
	}

	public String getParam(String name)
	{
		String value = first.getParam(name);
		if(value == null && second != null)
			value = second.getParam(name);
		return value;
	}

	/** Each name once, those of the first set first. */
	public Enumeration keys()
	{
		Vector names = new Vector();
		for(Enumeration e = first.keys(); e.hasMoreElements();)
			names.addElement(e.nextElement());
		if(second != null)
		{
			for(Enumeration e = second.keys(); e.hasMoreElements();)
			{
				Object k = e.nextElement();
				if(!names.contains(k))
					names.addElement(k);
			}
		}
		return names.elements();
	}

	public void serialize(QuestSerializer out) throws IOException
	{
		out.writeObject(first);
		out.writeObject(second);
	}

	public void deserialize(QuestDeserializer in) throws IOException
	{
		first = (InitParams)in.readObject();
		second = (InitParams)in.readObject();
	}
}
