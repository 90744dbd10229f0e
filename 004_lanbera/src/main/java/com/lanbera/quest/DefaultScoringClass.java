package com.lanbera.quest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The default document record (profile key RDSC): location, title, size and description of an
 * indexed resource, followed by the stored fields that the content field rules name (their
 * "store" key, see DatabaseIndex).
 */
public class DefaultScoringClass extends Document
{
	protected static String[] indexFields = new String[0] ;

	protected String location ;
	protected String title ;
	protected long size ;

	public DefaultScoringClass ()
	{
	}

	public DefaultScoringClass (String location, String title, long size)
	{
		this.location = location ;
		this.title = title ;
		this.size = size ;
	}

	/**
	 * Names of the stored fields that every record carries, in this order.
	 */
	public static void setIndexFields (String[] fields)
	{
		indexFields = fields ;
	}

	public void setTitle (String title)
	{
		this.title = title ;
	}

	public String getTitle ()
	{
		return this.title ;
	}

	public String getLocation ()
	{
		return this.location ;
	}

	public long getSize ()
	{
		return this.size ;
	}

	public void write (DataOutput out) throws IOException
	{
		out.writeUTF (location == null ? "" : location) ;
		out.writeUTF (title == null ? "" : title) ;
		out.writeLong (size) ;
		String description = getProperty ("description") ;
		out.writeUTF (description == null ? "" : description) ;
		out.writeInt (indexFields.length) ;
		for (int i = 0; i < indexFields.length; i++)
		{
			String value = getProperty (indexFields [i]) ;
			out.writeUTF (indexFields [i]) ;
			out.writeUTF (value == null ? "" : value) ;
		}
	}

	public void read (DataInput in) throws IOException
	{
		properties.clear () ;
		location = in.readUTF () ;
		title = in.readUTF () ;
		size = in.readLong () ;
		setProperty ("description", in.readUTF ()) ;
		int n = in.readInt () ;
		for (int i = 0; i < n; i++)
		{
			String name = in.readUTF () ;
			setProperty (name, in.readUTF ()) ;
		}
	}
}
