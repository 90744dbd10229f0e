package com.lanbera.quest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A word of a field: the field name and the text. The field name is interned, so
 * fields may be compared with ==.
 */
public class Term
{
	protected String field;
	protected String text;

	public Term(String field, String text)
	{
		this.field = field == null ? null : field.intern();
		this.text = text;
	}

	public String field()
	{
		return field;
	}

	public String text()
	{
		return text;
	}

	public String getField()
	{
		return field;
	}

	public String getText()
	{
		return text;
	}

	public String toString()
	{
		return field + ":" + text;
	}

	/**
	 * Kind of the stored term, used by TermStoreFactory to recreate it: 1 for a text term.
	 */
	public int getTypeId()
	{
		return 1;
	}

	/** Reads the text as written by write; the field is given by the file it is stored in. */
	public void read(DataInput in) throws IOException
	{
		text = in.readUTF();
	}

	public void write(DataOutput out) throws IOException
	{
		out.writeUTF(text);
	}

	public boolean equals(Object o)
	{
		if(!(o instanceof Term))
			return false;
		Term t = (Term)o;
		return (field == null ? t.field == null : field.equals(t.field))
			&& (text == null ? t.text == null : text.equals(t.text));
	}

	public int hashCode()
	{
		return (field == null ? 0 : field.hashCode()) * 31 + (text == null ? 0 : text.hashCode());
	}
}
