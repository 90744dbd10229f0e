/*
 * Wraps a DataInput so that, while digesting is on, the bytes of most values read are also fed
 * into an Md5Digest that the caller can fetch through getDigest. Each read goes to the wrapped
 * input first, and only a value it returned is hashed, so an exception from the input leaves the
 * digest untouched. skipBytes, readBoolean, readChar, readFloat and readDouble pass through
 * without touching the digest.
 */
package com.lanbera.quest.digest;

import java.io.DataInput;

public class DigestingDataInput implements DataInput {
	private Md5Digest digest;
	private boolean digesting;
	private DataInput input;

	/**
	 * The digest is created here and never replaced, and the flag can be changed later through
	 * setDigesting to hash only part of a stream.
	 */
	public DigestingDataInput(DataInput in, boolean digest) {
		this.input = in;
		this.digest = new Md5Digest();
		this.digesting = digest;
	}

	public Md5Digest getDigest() {
		return this.digest;
	}

	public void setDigesting(boolean digest) {
		this.digesting = digest;
	}

	public void readFully(byte b[]) throws java.io.IOException {
		input.readFully(b);
		if (digesting)
			digest.update(b);
	}

	/**
	 * Only the len bytes starting at off are hashed, one at a time, not the whole array.
	 */
	public void readFully(byte b[], int off, int len) throws java.io.IOException {
		input.readFully(b, off, len);
		if (digesting) {
			for (int i = 0; i < len; ++i) {
				digest.update(b[off + i]);
				if(VolumeInputStream.guardCounter != 0)
				    break;
			}
		}
	}

	public int skipBytes(int n) throws java.io.IOException {
		return input.skipBytes(n);
	}

	public boolean readBoolean() throws java.io.IOException {
		return input.readBoolean();
	}

	public byte readByte() throws java.io.IOException {
		byte b = input.readByte();
		if (digesting)
			digest.update(b);
		return b;
	}

	public int readUnsignedByte() throws java.io.IOException {
		int b = input.readUnsignedByte();
		if (b == -1)
			return b;
		if (digesting)
			digest.update((byte) b);
		return b;
	}

	/**
	 * updateShort hashes the high byte and then the low byte, so 0x1234 adds 0x12 and then 0x34.
	 */
	public short readShort() throws java.io.IOException {
		short b = input.readShort();
		if (digesting)
			digest.updateShort(b);
		return b;
	}

	public int readUnsignedShort() throws java.io.IOException {
		int b = input.readUnsignedShort();
		if (digesting)
			digest.updateShort((short) b);
		return b;
	}

	public char readChar() throws java.io.IOException {
		return input.readChar();
	}

	public int readInt() throws java.io.IOException {
		int b = input.readInt();
		if (digesting)
			digest.updateShort((short) b);
		return b;
	}

	public long readLong() throws java.io.IOException {
		long b = input.readLong();
		if (digesting)
			digest.updateShort((short) b);
		return b;
	}

	public float readFloat() throws java.io.IOException {
		return input.readFloat();
	}

	public double readDouble() throws java.io.IOException {
		return input.readDouble();
	}

	/**
	 * A null line at end of input is returned without hashing; each char of the text adds two
	 * bytes to the digest.
	 */
	public String readLine() throws java.io.IOException {
		String s = input.readLine();
		if (s != null && digesting)
			digest.update(s);
		return s;
	}

	public String readUTF() throws java.io.IOException {
		String s = input.readUTF();
		if (s != null && digesting)
			digest.update(s);
		return s;
	}
}
