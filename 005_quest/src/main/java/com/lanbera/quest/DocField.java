package com.lanbera.quest;

/**
 * A named field of a document: a text or a binary value, how it is stored and how it is indexed.
 */
public class DocField implements Fieldable
{
	private final String name;
	private final String stringValue;
	private final byte[] binaryValue;
	private final FieldStorage storage;
	private final FieldIndexMode indexMode;

	public DocField(String name, String value, FieldStorage storage, FieldIndexMode indexMode)
	{
		this.name = name.intern();
		this.stringValue = value;
		this.binaryValue = null;
		this.storage = storage;
		this.indexMode = indexMode;
	}

	/** A binary field is never indexed. */
	public DocField(String name, byte[] value, FieldStorage storage)
	{
		this.name = name.intern();
		this.stringValue = null;
		this.binaryValue = value;
		this.storage = storage;
		this.indexMode = FieldIndexMode.NO;
	}

	public String getName()
	{
		return name;
	}

	public boolean isStored()
	{
		return storage == FieldStorage.STORED;
	}

	public boolean isUnindexed()
	{
		return indexMode == FieldIndexMode.NO;
	}

	public boolean isIndexed()
	{
		return indexMode != FieldIndexMode.NO;
	}

	public boolean isTokenized()
	{
		return indexMode == FieldIndexMode.INDEXED_TOKENIZED;
	}

	public boolean isBinary()
	{
		return binaryValue != null;
	}

	public byte[] getBinaryValue()
	{
		return binaryValue;
	}

	public String getStringValue()
	{
		return stringValue;
	}

	public String stringValue()
	{
		return stringValue;
	}

	public String toString()
	{
		return name + "=" + (binaryValue != null ? "<binary>" : stringValue);
	}
}
