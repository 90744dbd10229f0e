package com.lanbera.quest.search;

/**
 * A searchable collection as listed to users: its name, which is also the id
 * that queries and choosers use, and its description, shown as the title.
 */
public class CollectionEntry
{
	private String name;
	private String description;

	public CollectionEntry(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	public String getName()
	{
		return this.name;
	}

	public String getId()
	{
		return this.name;
	}

	public String getDescription()
	{
		return this.description;
	}

	public String getTitle()
	{
		return this.description;
	}
}
