package com.lanbera.quest;

/**
 * The bytes of a file of a FileStore, read from memory. Reading past the end throws
 * IndexOutOfBoundsException.
 */
public class InputBuffer extends DataReader
{
	private final String name;
	private final byte[] data;
	private int pos = 0;

	public InputBuffer(String name, byte[] data)
	{
		this.name = name;
		this.data = data;
	}

	public void read(byte[] buffer, int offset, int count)
	{
		if(count > data.length - pos)
			throw new IndexOutOfBoundsException("Read past end of " + name);
		System.arraycopy(data, pos, buffer, offset, count);
		pos += count;
	}

	public void readBytes(byte[] buffer, int offset, int count)
	{
		read(buffer, offset, count);
	}

	public long position()
	{
		return pos;
	}

	public void seek(long position)
	{
		if(position < 0 || position > data.length)
			throw new IndexOutOfBoundsException("Seek outside " + name + ": " + position);
		pos = (int)position;
	}

	/** Back to the start of the file. */
	public void reset()
	{
		pos = 0;
	}

	public void close()
	{
	}

	public String toString()
	{
		return name;
	}
}
