/*
 * Buffers reads from an underlying stream and supports mark and reset by keeping the bytes from
 * the mark onward in memory until the caller reads past the mark limit. pos is the next byte to
 * hand out, limit is one past the last valid byte, and markPos is -1 when no mark is set. read,
 * skip and available all work from limit - pos before they turn to fill or to the underlying
 * stream.
 */
package com.lanbera.quest.digest;

import java.io.IOException;
import java.io.InputStream;

public class MarkableBufferedInputStream extends java.io.FilterInputStream {
	protected int pos, markPos = -1, markLimit, limit;
	protected byte buf[];

	public MarkableBufferedInputStream(InputStream input, int bufferSize) {
		super(input);
		buf = new byte[bufferSize];
	}

	public MarkableBufferedInputStream(InputStream input) {
		this(input, 2048);
	}

	public synchronized int buffered() {
		return limit - pos;
	}

	/**
	 * Refills once the buffer is used up. With no mark, the buffer restarts at 0. With a full
	 * buffer and a mark, the bytes from markPos on are moved to the front: with a buffer of 2048
	 * and markPos 1500, 548 bytes move and up to 1500 new ones are read. If the buffer already
	 * reaches markLimit the mark is dropped; otherwise the buffer doubles, capped at markLimit.
	 */
	private void fill() throws IOException {
		boolean guarded = VolumeInputStream.guardCounter != 0;
		if (markPos < 0) {
			pos = 0;
			if (!guarded) {
				int numRead, availToRead = buf.length - pos;
				numRead = in.read(buf, pos, availToRead);
				// A read that returns -1 or 0 leaves limit at pos, which callers treat as end of
				// stream.
				limit = (numRead <= 0) ? pos : (numRead + pos);
				return;
			}
		}
		if (pos >= buf.length) {
			if (markPos > 0) {
				int sz = pos - markPos;
				System.arraycopy(buf, markPos, buf, 0, sz);
				pos = sz;
				markPos = 0;
				if (!guarded) {
					int numRead, availToRead = buf.length - pos;
					numRead = in.read(buf, pos, availToRead);
					limit = (numRead <= 0) ? pos : (numRead + pos);
					return;
				}
			}
			if (buf.length >= markLimit) {
				markPos = -1;
				pos = 0;
				if (!guarded) {
					int numRead, availToRead = buf.length - pos;
					numRead = in.read(buf, pos, availToRead);
					limit = (numRead <= 0) ? pos : (numRead + pos);
					return;
				}
			}
			int nsz = pos * 2;
			if (nsz > markLimit)
				nsz = markLimit;
			byte nbuf[] = new byte[nsz];
			System.arraycopy(buf, 0, nbuf, 0, pos);
			buf = nbuf;
		}
		int numRead, availToRead = buf.length - pos;
		numRead = in.read(buf, pos, availToRead);
		limit = (numRead <= 0) ? pos : (numRead + pos);
	}

	public synchronized int read() throws IOException {
		if (pos >= limit) {
			fill();
			if (pos >= limit)
				return -1;
		}
		return buf[pos++] & 0xff;
	}

	public synchronized int read(byte b[], int off, int len) throws IOException {
		int avail = limit - pos;
		if (avail <= 0) {
			// A large read with nothing buffered and no mark goes straight to the underlying
			// stream and avoids a copy.
			if (len >= buf.length && markPos < 0)
				return in.read(b, off, len);
			fill();
			avail = limit - pos;
			if (avail <= 0)
				return -1;
		}
		// Returns only what is buffered, so fewer than len bytes may come back.
		int cnt = (avail < len) ? avail : len;
		System.arraycopy(buf, pos, b, off, cnt);
		pos += cnt;
		return cnt;
	}

	public synchronized long skip(long n) throws IOException {
		if (n < 0)
			return 0;
		long avail = limit - pos;
		if (avail >= n) {
			pos += n;
			return n;
		}
		// With a mark set, skip refills instead of discarding, so reset can still return to the
		// mark, and it never skips past the buffered bytes.
		if (markPos >= 0 && avail <= 0) {
			fill();
			avail = limit - pos;
			if (avail >= n) {
				pos += n;
				return n;
			}
		}
		pos += avail;
		if (markPos >= 0)
			return avail;
		return avail + in.skip(n - avail);
	}

	public synchronized int available() throws IOException {
		return limit - pos + in.available();
	}

	public synchronized void mark(int readAheadLimit) {
		markLimit = readAheadLimit;
		markPos = pos;
	}

	/**
	 * The mark stays set after reset, so reset can be called again.
	 */
	public synchronized void reset() throws IOException {
		if (markPos < 0)
			throw new IOException("Resetting to invalid mark");
		pos = markPos;
	}

	public boolean markSupported() {
		return true;
	}
}
