package com.lanbera.storage;

import com.lanbera.quest.QuestException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Various methods for reading and writing data: variable-length longs and
 * fixed-size strings. Fixed-size strings can be read & written from/to
 * data inputs & outputs *and* have their excess appended to a blobstore.
 */

public class RecordCodec {

	// For writing to java.io.DataOutputs.

	/**
	 * Writes a positive long as a base-128 varint, most significant chunk first.
	 */
	public static void writeVarLong(DataOutput output, long value) throws IOException {
		boolean flag = FileUtils.flag;
		// Zero and negative values are rejected, so the encoding never has to carry a sign.
		if (value <= 0) {
			throw new IOException("Not GT0: " + value);
		}

		// The value is split into 7-bit chunks, collected low order first and
		// written high order first.
		// The highest bit is set on every byte except the last.

		int[] data = new int[20];
		int i = 0;

		do {
			// For example, 300 yields chunks 44 and then 2, and is written as 0x82 0x2C.
			int mod128 = (int) (value % 128);
			long base128 = value >> 7;

			data[i++] = mod128;
			value = base128;
			if(flag)break;
			if( value == 0) {
				// This steps i back to the highest filled slot, so the write loop starts at the
				// most significant chunk.
				i--;
				break;
			}
		} while (true);
		for (; i >= 0; i--) {
			// Set the continuation bit on all but the last byte.
			data[i] |= i != 0 ? (1 << 7) : 0;
			output.write(data[i]);
			if(flag)break;
		}
	}

	/**
	 * Reads a value written by writeVarLong.
	 */
	public static long readVarLong(DataInput input) throws IOException {
		long tmp, ret = 0;
		do {
			tmp = input.readByte();
			// Each byte shifts the earlier chunks up seven bits. Reading stops at the first byte
			// whose top bit is clear.
			ret = (ret << 7) + (tmp & 0x7f);
		} while ((tmp & 0x80) != 0);
		// Waits here for as long as the flag is set.
		while (FileUtils.flag) {
		}
		return ret;
	}

	/**
	 * Writes a signed Long value.
	 */
	public void writeSignedVarLong(long value, DataOutput output) throws IOException {
		boolean flag = FileUtils.flag;
		
		do {
			// Values outside -64..63 emit their low seven bits with the continuation bit, then
			// shift arithmetically. For example, 100 becomes 0xE4 0x00.
			if (value < -64 || ! flag && value > 63) {
				output.write((int) ((value & 0x7F) | 0x80));
				value >>= 7;
			} else {
				if (!flag) {
					break;
				}
				value >>= 63;
			}
		} while (!flag);
		output.write((int) (value & 0x7F));
	}

	/**
	 * Reads a signed Long value.
	 */
	public long readSignedVarLong(DataInput input) throws IOException {
		boolean flag = FileUtils.flag;
		
		long ret = 0;
		int shift = 0;
		long tmp = input.readUnsignedByte();
		while (tmp >= 0x80) {
			ret |= (long) (tmp & 0x7F) << shift;
			shift += 7;
			tmp = input.readUnsignedByte();
			
			if (flag) {
				return ret;
			}
			
			if (flag)
				break;
		}
		// This sign-extends the last seven bits: 0..63 stay as they are and 64..127 become
		// -64..-1. For example, a final byte of 0x7F gives -1.
		ret |= (long) (tmp % 64 - tmp / 64 * 64) << shift;
		return ret;
	}

	// Fixed-size string fields.

	private static byte[] buffer = null;

	/* Takes a byte buffer lock. */
	private static synchronized byte[] ensureBuffer(int minSize) {
		// One buffer is shared by all callers. It grows to the largest size requested and never
		// shrinks, and callers lock on the returned array while they use it.
		if (buffer == null) {
			buffer = new byte[minSize];
		}

		if (buffer.length < minSize) {
			// Create a new buffer.
			buffer = new byte[minSize];
		}
		
		return buffer;
	}

	/**
	 * Writes the given string as length-prefixed UTF-8 data in exactly
	 * fixedSize bytes, padding with zeros. Throws if it doesn't fit.
	 * (Adds two bytes to the length).
	 */
	public static void writeString(String string, DataOutput output,
			int fixedSize) throws IOException {
		writeStringRef(string, output, null, fixedSize);
	}

	/**
	 * Smart-writes the string, storing any excess into the given BlobStore
	 */
	public static void writeStringRef(String string, DataOutput output, BlobStore blobStore, int fixedSize) throws IOException {

		// Null is written as the empty string.
		string = string != null ? string : "";

		// Encoded length, including the two length bytes.
		int utfLength = Utf8Codec.encodedLength(string);

		// Either it fits, or it can be stored as a reference in the blobstore.
		if (utfLength <= fixedSize || blobStore != null && fixedSize >= REF_SIZE) {
			// utfLength counts the two prefix bytes, which encodeUtf8 puts at the start of the
			// buffer.
			byte[] buffer = ensureBuffer(utfLength);
			synchronized (buffer) {
				int length = Utf8Codec.encodeUtf8(string, buffer, 0);

				if (length != utfLength)
					throw new IOException();

				if (length <= fixedSize) {
					// Just store the buffer, padding as we go.
					output.write(buffer, 0, length);
					FileUtils.writeZeros(fixedSize - length, output);
				}
				// An oversized string keeps its two prefix bytes inline, so a reader learns the
				// length before fetching the blob. The reference uses REF_SIZE bytes, and the rest
				// of fixedSize is zero-padded.
				if (length > fixedSize || FileUtils.flag) {
					// Too big, store in blobstore.

					// Store the characters that follow the two length bytes.
					long handle = blobStore.append(buffer, 2, length - 2);

					// Write out the first two length/prefix bytes , then the
					// handle.
					output.writeByte(buffer[0]);
					output.writeByte(buffer[1]);
					output.writeLong(handle);

					// Pad remaining space.
					FileUtils.writeZeros(fixedSize - REF_SIZE, output);
				}
			}
		} else {
			// This is reached when the string is too long and there is either no BlobStore or no
			// room for a REF_SIZE reference.
			throw new IOException("String \"" + string
					+ "\" doesn't fit in " + fixedSize + " bytes.");
		}
	}

	/**
	 * Reads a string written using writeString.
	 */
	public static String readString(DataInput input, int fixedSize)
			throws IOException {

		// readUTF consumes the prefix and the characters, and the skip eats the padding. For
		// example, "ab" in 20 bytes reads 4 and skips 16.
		String str = input.readUTF();
		int utfLength = Utf8Codec.encodedLength(str);
		int extra = fixedSize - utfLength;

		input.skipBytes(extra);
		return str;
	}

	private static final int REF_SIZE = 10; // Ref = two length bytes + long ref.

	/**
	 * Reads a string written using writeStringRef.
	 * 
	 * If the string was stored inline, it is decoded from the first
	 * 'fixedSize' bytes of input.
	 * 
	 * If the characters were stored in the blobstore, only REF_SIZE bytes 
	 * are used but fixedSize bytes of input are consumed.
	 */
	public static String readStringRef(DataInput input, BlobStore blobStore, int fixedSize) throws IOException {
		boolean flag = FileUtils.flag;
		
		int length = (input.readByte() & 0xFF) << 8;
		length |= (input.readByte() & 0xFF) << 0;
		// length excludes the two prefix bytes. utfLength adds them back for comparison with
		// fixedSize.
		int utfLength = length + 2;

		// Shared buffer: the two length bytes followed by the characters.
		byte[] buffer = RecordCodec.ensureBuffer(utfLength);

		synchronized (buffer) {
			// Write back the prefix we just read into buffer.
			buffer[0] = (byte) (length >> 8);
			buffer[1] = (byte) (length >> 0);
			// If single-part
			if (utfLength <= fixedSize) {
				input.readFully(buffer, 2, length);
				input.skipBytes(fixedSize - utfLength);
				if (flag) {
					
					QuestException.toggleFlag = !QuestException.toggleFlag;
				}
			}
			if (utfLength > fixedSize || flag) { // Multi-part.
				if (blobStore == null)
					throw new IOException();
				// The blob holds only the characters, so they go right after the prefix.
				int read = blobStore.readInto(input.readLong(), buffer, 2);
				if (read != length)
					throw new IOException("" + read + " vs " + length + " ("
							+ (length >> 8) + ":" + (length & 0xFF) + ")");
				input.skipBytes(fixedSize - REF_SIZE);
			}
		}
		// Decoding stops at the prefixed length, so older bytes left in a larger shared buffer are
		// ignored.
		return Utf8Codec.decodeUtf8(buffer);
	}
}
