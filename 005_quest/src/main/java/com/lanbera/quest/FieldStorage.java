package com.lanbera.quest;

/**
 * Whether the value of a field is stored, so a found document returns it. YES and STORED are one
 * value, and so are NO and NOT_STORED.
 */
public final class FieldStorage
{
	public static final FieldStorage YES = new FieldStorage("STORED");
	public static final FieldStorage STORED = YES;
	public static final FieldStorage NO = new FieldStorage("NOT_STORED");
	public static final FieldStorage NOT_STORED = NO;

	private final String name;

	private FieldStorage(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		return name;
	}
}
