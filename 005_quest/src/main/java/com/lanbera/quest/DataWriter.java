package com.lanbera.quest;

import java.io.UnsupportedEncodingException;

/**
 * Writes numbers and strings as bytes: ints and longs big-endian, var-ints seven bits a byte with
 * the high bit set on all but the last byte, strings as a var-int byte count and their UTF-8
 * bytes. Subclasses decide where the bytes go.
 */
public abstract class DataWriter
{
	private final byte[] scratch = new byte[10];

	protected abstract void writeBytes(byte[] arr, int offset, int length);

	public void reset()
	{
	}

	public void writeByte(byte b)
	{
		scratch[0] = b;
		writeBytes(scratch, 0, 1);
	}

	public void writeInt(int i)
	{
		scratch[0] = (byte)(i >> 24);
		scratch[1] = (byte)(i >> 16);
		scratch[2] = (byte)(i >> 8);
		scratch[3] = (byte)i;
		writeBytes(scratch, 0, 4);
	}

	public void writeLong(long l)
	{
		writeInt((int)(l >> 32));
		writeInt((int)l);
	}

	public void writeVarInt(int i)
	{
		int n = 0;
		while((i & ~0x7F) != 0)
		{
			scratch[n++] = (byte)((i & 0x7F) | 0x80);
			i >>>= 7;
		}
		scratch[n++] = (byte)i;
		writeBytes(scratch, 0, n);
	}

	public void writeVLong(long l)
	{
		int n = 0;
		while((l & ~0x7FL) != 0)
		{
			scratch[n++] = (byte)((l & 0x7F) | 0x80);
			l >>>= 7;
		}
		scratch[n++] = (byte)l;
		writeBytes(scratch, 0, n);
	}

	public void writeCount(int count)
	{
		writeVarInt(count);
	}

	public void writeString(String s)
	{
		try
		{
			byte[] bytes = s.getBytes("UTF-8");
			writeVarInt(bytes.length);
			writeBytes(bytes, 0, bytes.length);
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void writeFully(byte[] arr, int length)
	{
		writeBytes(arr, 0, length);
	}
}
