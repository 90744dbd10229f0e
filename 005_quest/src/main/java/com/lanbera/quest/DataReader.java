package com.lanbera.quest;

import java.io.IOException;

/**
 * Reads what DataWriter writes. Subclasses decide where the bytes come from.
 */
public abstract class DataReader
{
	private final byte[] scratch = new byte[8];

	protected abstract void readBytes(byte[] buffer, int offset, int count);

	protected abstract void seek(long pos);

	public abstract long position();

	public abstract void reset();

	public byte readByte()
	{
		readBytes(scratch, 0, 1);
		return scratch[0];
	}

	public int readInt()
	{
		readBytes(scratch, 0, 4);
		return ((scratch[0] & 0xFF) << 24) | ((scratch[1] & 0xFF) << 16)
			| ((scratch[2] & 0xFF) << 8) | (scratch[3] & 0xFF);
	}

	public long readLong()
	{
		long high = readInt();
		return (high << 32) | (readInt() & 0xFFFFFFFFL);
	}

	public int readVarInt()
	{
		byte b = readByte();
		int i = b & 0x7F;
		for(int shift = 7; (b & 0x80) != 0; shift += 7)
		{
			b = readByte();
			i |= (b & 0x7F) << shift;
		}
		return i;
	}

	public long readVLong()
	{
		byte b = readByte();
		long l = b & 0x7F;
		for(int shift = 7; (b & 0x80) != 0; shift += 7)
		{
			b = readByte();
			l |= (b & 0x7FL) << shift;
		}
		return l;
	}

	public int readCount()
	{
		return readVarInt();
	}

	public String readString() throws IOException
	{
		int length = readVarInt();
		if(length < 0)
			throw new IOException("Invalid string length: " + length);
		byte[] bytes = new byte[length];
		readBytes(bytes, 0, length);
		return new String(bytes, "UTF-8");
	}

	public void readFully(byte[] buffer, int offset, int count)
	{
		readBytes(buffer, offset, count);
	}
}
