package com.lanbera.quest;

/**
 * An index field as listed in the index file: its name, number, options and term directory.
 */
public class FieldEntry
{
	protected String name ;
	protected int id ;
	protected int options ;
	protected WordIndex index = new WordIndex () ;

	public FieldEntry (String name, int id, int options)
	{
		this.name = name ;
		this.id = id ;
		this.options = options ;
	}

	public String getName ()
	{
		return this.name ;
	}

	/**
	 * Field number, from 1; it also names the field's file (IndexFile.getFieldFileName).
	 */
	public int getId ()
	{
		return this.id ;
	}

	/**
	 * Field type (1 = text).
	 */
	public int getOptions ()
	{
		return this.options ;
	}

	public WordIndex getIndex ()
	{
		return this.index ;
	}
}
