package com.lanbera.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A data file read and written at any position. position() is the end of
 * the data, where the next appended record goes.
 */
public class RandomAccessStore {
	private RandomAccessFile file;

	public RandomAccessStore(File file) throws IOException {
		this.file = new RandomAccessFile(file, "rw");
	}

	public long position() throws IOException {
		return file.length();
	}

	public void seek(long pos) throws IOException {
		file.seek(pos);
	}

	public int readInt() throws IOException {
		return file.readInt();
	}

	public void writeInt(int v) throws IOException {
		file.writeInt(v);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		file.write(b, off, len);
	}

	public void readFully(byte[] b) throws IOException {
		file.readFully(b);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		file.readFully(b, off, len);
	}

	public void sync() throws IOException {
		file.getFD().sync();
	}

	public void close() throws IOException {
		file.close();
	}
}
