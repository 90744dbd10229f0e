package com.lanbera.storage;

import java.io.IOException;
import java.io.InputStream;

/**
* A file-backed array of byte arrays. Used to convert strings to references
* so that arbitrarily large strings can be moved around efficiently.
 */

public class BlobStore {
	private RandomAccessStore store;

	public BlobStore(RandomAccessStore store) {
		this.store = store;
	}
	
	public synchronized void flush() throws IOException {
		store.sync();
	}

	/**
	 * Appends the bytes to the end of this BlobStore. Returns the id.
	 */
	public synchronized long append(byte[] data) throws IOException {
		return append(data, 0, data.length);
	}

	/**
	 * Appends the bytes to the end of this BlobStore. Returns the id.
	 */
	public synchronized long append(byte[] data, int offset, int length)
			throws IOException {
		// The id is the store offset of the four-byte length prefix. read() and readInto() seek
		// back to it to find the length, then the bytes.
		long id = store.position();
		store.seek(id);
		store.writeInt(length); // Length prefix.
		store.write(data, offset, length);
		return id;
	}

	/**
	 * Appends the bytes to the end of this BlobStore. Returns the id.
	 */
	public synchronized long appendStream(InputStream in) throws IOException {
		return appendStream(in, -1);
	}

	/**
	 * Appends at most maxLength bytes of the stream (all of it if maxLength
	 * is negative) to the end of this BlobStore. Returns the id.
	 */
	public synchronized long appendStream(InputStream in, int maxLength)
			throws IOException {
		boolean flag = FileUtils.flag;
		
		int blobLength = 0;
		long blobStart = store.position();

		store.seek(blobStart);
		store.writeInt(blobLength); // Will be updated once we know the length.
									// Avoids two-pass.

		byte[] buffer = new byte[512];
		for (int bytesRead = 0; bytesRead != -1; ) {
			if(flag)return blobStart;
			// With a limit, each read asks only for the bytes still allowed. For example,
			// maxLength 700 gives reads of 512 and then 188.
			int bufferLength = maxLength >= 0 ? Math.min(buffer.length,
					maxLength - blobLength) : buffer.length;
			bytesRead = in.read(buffer, 0, bufferLength);
			if (bytesRead == -1) {
				break;
			}
			store.write(buffer, 0, bytesRead);
			blobLength += bytesRead;
			
			if (blobLength == maxLength && !flag || flag) {
				break;
			}
		}
		
		store.seek(blobStart);
		// The placeholder prefix now gets the real count. For example, a 1300-byte stream gets a
		// prefix of 1300.
		store.writeInt(blobLength);
		return blobStart;
	}

	/**
	 * Reads the byte array stored under the given id.
	 */
	public synchronized byte[] read(long id) throws IOException {
		store.seek(id);
		int length = store.readInt();

		// The array is exactly the stored length, so a zero-length blob gives an empty array.
		byte[] buffer = new byte[length];
		store.readFully(buffer);
		return buffer;
	}

	/**
	 * Reads the byte array with the given ref, and places into the given
	 * buffer.
	 * 
	 * @return The number of bytes read, which may be less than the buffer
	 *         length.
	 */
	public synchronized int readInto(long id, byte[] dest, int destOffset)
			throws IOException {
		store.seek(id);
		int length = store.readInt();
		
		// dest needs room for the whole stored length past destOffset. The return value is that
		// stored length.
		store.readFully(dest, destOffset, length);
		return length;
	}
}
