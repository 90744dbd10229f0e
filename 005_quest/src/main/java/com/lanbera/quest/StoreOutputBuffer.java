package com.lanbera.quest;

import java.io.ByteArrayOutputStream;

/**
 * The bytes of a new file of a FileStore. They are collected in memory and stored as the file on
 * close.
 */
public class StoreOutputBuffer extends DataWriter
{
	private final FileStore store;
	private final String name;
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	StoreOutputBuffer(FileStore store, String name)
	{
		this.store = store;
		this.name = name;
	}

	public void write(byte[] arr, int offset, int length)
	{
		bytes.write(arr, offset, length);
	}

	protected void writeBytes(byte[] arr, int offset, int length)
	{
		write(arr, offset, length);
	}

	/** Drops what was written so far. */
	public void reset()
	{
		bytes.reset();
	}

	public void close()
	{
		store.storeFile(name, bytes.toByteArray());
	}

	public String toString()
	{
		return name;
	}
}
