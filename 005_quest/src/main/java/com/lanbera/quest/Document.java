package com.lanbera.quest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A document: a list of fields, in the order they were added. A name may repeat.
 */
public class Document
{
	protected Vector fieldList = new Vector();
	/** Stored values of an indexed resource (title, description, mapped meta fields...). */
	protected Hashtable properties = new Hashtable();

	public Document()
	{
	}

	public void add(DocField field)
	{
		fieldList.addElement(field);
	}

	public Enumeration fields()
	{
		return fieldList.elements();
	}

	public Enumeration getFields()
	{
		return fieldList.elements();
	}

	/** The first field of that name, or null. */
	public DocField getField(String name)
	{
		for(int i = 0; i < fieldList.size(); i++)
		{
			DocField f = (DocField)fieldList.elementAt(i);
			if(f.getName().equals(name))
				return f;
		}
		return null;
	}

	/** The text of the first text field of that name, or null. */
	public String get(String name)
	{
		for(int i = 0; i < fieldList.size(); i++)
		{
			DocField f = (DocField)fieldList.elementAt(i);
			if(f.getName().equals(name) && !f.isBinary())
				return f.stringValue();
		}
		return null;
	}

	/** The texts of all text fields of that name, or null when there is none. */
	public String[] getValues(String name)
	{
		Vector v = new Vector();
		for(int i = 0; i < fieldList.size(); i++)
		{
			DocField f = (DocField)fieldList.elementAt(i);
			if(f.getName().equals(name) && !f.isBinary())
				v.addElement(f.stringValue());
		}
		if(v.size() == 0)
			return null;
		String[] values = new String[v.size()];
		v.copyInto(values);
		return values;
	}

	public void setProperty(String name, String value)
	{
		if(value == null)
			properties.remove(name);
		else
			properties.put(name, value);
	}

	public String getProperty(String name)
	{
		return (String)properties.get(name);
	}

	/** Stores a value taken from a structured resource (an XML element or attribute). */
	public void putField(String name, String value)
	{
		setProperty(name, value);
	}

	/** Character encoding of the resource, or null to let the parser find it. */
	public String getEncoding()
	{
		return getProperty("encoding");
	}

	/** Writes the stored values: their count, then name and value of each. */
	public void write(DataOutput out) throws IOException
	{
		out.writeInt(properties.size());
		for(Enumeration e = properties.keys(); e.hasMoreElements(); )
		{
			String name = (String)e.nextElement();
			out.writeUTF(name);
			out.writeUTF((String)properties.get(name));
		}
	}

	/** Reads a record written by write. */
	public void read(DataInput in) throws IOException
	{
		properties.clear();
		int n = in.readInt();
		for(int i = 0; i < n; i++)
		{
			String name = in.readUTF();
			properties.put(name, in.readUTF());
		}
	}
}
