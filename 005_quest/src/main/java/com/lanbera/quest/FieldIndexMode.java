package com.lanbera.quest;

/**
 * Whether a field is indexed, and if so whether its text is analyzed into tokens. NO and
 * NOT_INDEXED are one value.
 */
public final class FieldIndexMode
{
	public static final FieldIndexMode NO = new FieldIndexMode("NOT_INDEXED");
	public static final FieldIndexMode NOT_INDEXED = NO;
	/** Indexed as one term, not analyzed. */
	public static final FieldIndexMode INDEXED = new FieldIndexMode("INDEXED");
	public static final FieldIndexMode INDEXED_TOKENIZED = new FieldIndexMode("INDEXED_TOKENIZED");

	private final String name;

	private FieldIndexMode(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		return name;
	}
}
