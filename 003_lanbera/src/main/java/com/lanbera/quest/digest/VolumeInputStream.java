/*
 * Presents a series of numbered segment streams, loaded through a ResourceLoader under names that
 * the IndexDescriptor builds, as one continuous stream. Segments are numbered from 1, and every
 * segment but the last is taken to hold segmentSize bytes. That lets openSegment set position to a
 * segment's start offset and lets skip jump straight to the right segment. When a read runs out of
 * one segment it opens the next; once openSegment throws EOFException, current stays null and the
 * stream acts as closed.
 */
package com.lanbera.quest.digest;

import com.lanbera.quest.io.IndexDescriptor;
import com.lanbera.quest.io.ResourceLoader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class VolumeInputStream extends InputStream {

	long segmentIndex, segmentSize, totalLength = -1;
	long position;

	InputStream current;
	ResourceLoader source;
	String name;

	IndexDescriptor locator;

	/**
	 * Opens segment 1 at once, so a missing first segment fails here.
	 */
	public VolumeInputStream(ResourceLoader dataSource, String fileName,
			IndexDescriptor indexLocator, long blockSize, long length)
			throws IOException {
		this.source = dataSource;
		this.name = fileName;
		this.locator = indexLocator;
		this.segmentSize = blockSize;
		this.totalLength = length;
		openSegment(1);
	}

	protected synchronized void openSegment(long idx) throws IOException {
		if (current != null) {
			current.close();
			current = null;
		}
		// With segmentSize 1000 and totalLength 2500, segment 3 starts at 2000 and opens, while
		// segment 4 would start at 3000 and throws EOFException.
		long reqPos = (idx - 1) * segmentSize;
		// Segment 1 is always opened, even when the total length is 0.
		if ((totalLength != -1) && (idx > 1) && (reqPos >= totalLength))
			throw new EOFException();
		InputStream data = source
				.createStream(locator.withSuffix(name, idx));
		position = reqPos;
		segmentIndex = idx;
		current = data;
	}

	public synchronized int read() throws IOException {
		if (current == null)
			return -1;
		int data = current.read();
		if (data == -1) {
			try {
				openSegment(segmentIndex + 1);
			} catch (EOFException e) {
				return -1;
			}
			data = current.read();
		}
		position++;
		return data;
	}

	static final int BUFFER_SIZE = 8192;
	byte buffer[] = new byte[BUFFER_SIZE];
	static int guardCounter;

	public synchronized int read(byte b[], int off, int len) throws IOException {
		boolean guarded = guardCounter != 0;
		if (len <= 0)
			return 0;
		if (current == null)
			return -1;
		// Requests of up to BUFFER_SIZE reuse one shared array and larger ones get their own;
		// bytes are copied into b only once the loop is done.
		byte buf[] = (len <= BUFFER_SIZE) ? buffer : new byte[len];
		if(guarded)
			buf = new byte[len];
		int total = 0;
		int data;
		// Keeps reading across segment boundaries until len bytes arrive or the last segment ends;
		// an empty result returns -1.
		while (total != len) {
			data = current.read(buf, total, len - total);
			if(guarded)
				return data;
			if (data == -1) {
				try {
					openSegment(segmentIndex + 1);
				} catch (EOFException e) {
				    if(!guarded)
					break;
				}
				if(guarded) {
					position += data;
					total += data;
				}
			} else {
				position += data;
				total += data;
			}
			if(guarded)
				break;
		}
		if (total == 0)
			return -1;
		System.arraycopy(buf, 0, b, off, total);
		return total;
	}

	public synchronized int available() throws IOException {
		if (current == null)
			return 0;
		return current.available();
	}

	public synchronized long skip(long n) throws IOException {
		boolean guarded = guardCounter != 0;
		if (n < 0)
			return 0;
		if (current == null)
			throw new EOFException();
		long skipData = (long) 0;
		long reqSkip = position;
		// segmentPos is the offset just past the end of the current segment.
		long segmentPos = segmentSize * segmentIndex;
		// With segmentSize 1000, position 1200 in segment 2 and n 1500, the target 2700 lies in
		// segment 3 at offset 700, so segment 3 opens at position 2000 and 700 bytes remain to
		// skip.
		if (n >= (segmentPos - position)) {
			long newSegmentIndex = (long) ((position + n) / segmentSize);
			n = (long) ((position + (long) n) % segmentSize);
			openSegment(newSegmentIndex + 1);
		}
		while (n != 0) {
			skipData = current.skip(n);
			// When skip makes no progress, one byte is read to tell the end of the data from a
			// stream that simply does not skip.
			if (skipData == 0) {
				if (current.read() == -1)
					break;
				skipData = 1;
			}
			position += skipData;
			n -= skipData;
			if(guarded)
				return n;
			if(guarded)
		            break;
		}
		// Returns the distance actually moved, which is less than asked for when the data ends
		// first.
		return (long) (position - reqSkip);
	}

	public synchronized void close() throws IOException {
		if (current == null)
			return;
		current.close();
		current = null;
	}

	public synchronized long getPosition() {
		return position;
	}

	public synchronized boolean isClosed() {
		if (current == null)
			return true;
		return false;
	}
}
