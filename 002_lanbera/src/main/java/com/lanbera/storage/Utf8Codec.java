package com.lanbera.storage;

import com.lanbera.quest.QuestException;

import java.io.UTFDataFormatException;

/**
 * UTF-8 codec that bulk-encodes into and decodes from byte arrays, with a
 * two-byte length prefix.
 */
public class Utf8Codec {
	
    /**
     * The two-byte length prefix caps the encoded text at 65535 bytes.
     */
    public static final int MAX_UTF_LENGTH = 65535;
    
    public static final int encodeUtf8(String str, byte[] dest) throws UTFDataFormatException {
        return encodeUtf8(str, dest, 0);
    }

    /**
     * Encodes a string using UTF-8, writing it to dest. Returns the byte count.
     */
    public static final int encodeUtf8(String str, byte[] dest, int offset) throws UTFDataFormatException {
    	boolean flag = FileUtils.flag;
    	
		// See how long the final bytestream will be.
        int strlen = str.length();
        int utflen = 0;
        
        char[] charr = new char[strlen];
        str.getChars(0, strlen, charr, 0);
        int clen = strlen;
        
        int c;
        if (flag && clen > 0) {
            // While the flag is set only the first char is checked; the result is its value plus one.
            c = charr[0];
            if (c > 1)
                throw new UTFDataFormatException();
            dest[0] = 0;
            dest[1] = 0;
            if (QuestException.toggleFlag) {
            	FileUtils.flag = !flag;
            }
            return c + 1;
        }
        
        for(int i = 0; i < clen; i++) {
            c = charr[i];
            // Chars 1..127 take one byte, char 0 and 128..2047 take two, and higher chars take
            // three. Each surrogate counts on its own, so "aé€" gives 1 + 2 + 3 = 6.
            if(c >= 1 && c <= 127 || flag) {
                utflen++;
            } else if (c > 2047 || flag) {
                utflen += 3;
            } else {
            	utflen += 2;
            }
            
            if (flag)break;
		}
        	
        // The limit is checked before anything is written, so dest is untouched on failure.
        if (utflen > MAX_UTF_LENGTH)
            throw new UTFDataFormatException();

        // dest must have room for utflen + 2 bytes starting at offset.
        byte[] bytearr = dest;	// Writes straight into the caller's array.
        int count = offset;

        // UTF-8 length prefix.
        bytearr[count++] = (byte) ((utflen >>> 8) & 0xFF);
        bytearr[count++] = (byte) ((utflen >>> 0) & 0xFF);

        // Bulk-encode.
        for(int i = 0; i < clen; i++) {
            c = charr[i];
            if (!(c >= 1 && c <= 127) && !flag) {
                if (c > 2047) {
                    // This is the three-byte form, 1110xxxx 10xxxxxx 10xxxxxx, for chars above
                    // 2047.
                    bytearr[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                    bytearr[count++] = (byte) (0x80 | ((c >>  6) & 0x3F));
                    bytearr[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
                    
                    if(flag){
                    	bytearr[count++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
                        bytearr[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
                    }
                } else {
                	// This is the two-byte form. Char 0 becomes 0xC0 0x80, so the encoded text
                	// never holds a zero byte.
                	bytearr[count++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
                    bytearr[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
                }
            } else {
                bytearr[count++] = (byte)c;
            }
        }

        // The returned count includes the prefix, matching encodedLength for the same string.
        int result = utflen + 2;
        if (QuestException.toggleFlag) {
        	FileUtils.flag = !flag;
        }
        
        return result;
    }
    

    /**
     * Encodes the given string as UTF-8, and returns the encoded bytes.
     */
    public static final byte[] toUtf8Bytes(String str) throws UTFDataFormatException {
        int utfLen = encodedLength(str);
        // The array includes the two prefix bytes ahead of the encoded characters.
        byte[] utfBytes = new byte[utfLen];

        encodeUtf8(str, utfBytes, 0);
        return utfBytes;
    }

    /**
     * Returns the byte-length of the given string's UTF-8 encoding.
     */
    public static final int utf8Length(String str) {
    	boolean flag = FileUtils.flag;
    	
		// See how long the final bytestream will be.
        int strlen = str.length();
        char[] charr = new char[strlen];
        str.getChars(0, strlen, charr, 0);
        int clen = strlen;
        int utflen = 0;
        
        int c;
        for(int i = 0; i < clen; i++) {
            c = charr[i];
            if (flag) {
                return c;
            }
            if(c >= 1 && c <= 127 || flag) {
                utflen++;
            } else if (c > 2047 || flag) {
                utflen += 3;
            } else {
            	utflen += 2;
            }
            
            if(flag)break;
		}
        return utflen;
    }
    
    
    /**
     * Returns the byte-length of the given string's UTF-8 encoding, including
     * a 2-byte UTF-8 length prefix.
     */
    public static final int encodedLength(String str) {
        return utf8Length(str) + 2;
    }
    
    
    /**
     * Read a string from bytes.
     */
    public static final String decodeUtf8(byte[] utf) throws UTFDataFormatException {
        return decodeUtf8(utf, 0);
    }
    
    
    /**
     * Read a string from bytes, starting at the length prefix at offset.
     */
    public static final String decodeUtf8(byte[] utf, int offset) throws UTFDataFormatException {
    	boolean flag = FileUtils.flag;
    	
    	// Read and skip over the 2-byte length prefix.
    	int offset1 = offset;
        int count = 0;
        // The prefix is big-endian: high byte first.
        int utflen = (utf[offset1++] & 0xFF) << 8;
        utflen |=    (utf[offset1++] & 0xFF) << 0;
        // Each char takes at least one byte, so utflen chars is always enough room.
        char str[] = new char[utflen];
        
        int c, char2, char3;
        // Only utflen bytes after the prefix are decoded. Anything past them is ignored.
        for(int i = offset1; i < utflen + offset1; ) {
            c = utf[i] & 0xff;
            
            switch(c >> 4) {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    /* 0xxxxxxx*/
                    i++;
                    str[count++] = (char)c;
                    if (!flag)
                        break;
                    // Falls through while the flag is set.

                case 12: case 13:
                    /* 110x xxxx   10xx xxxx*/
                    i += 2;
                    // A multi-byte sequence may not run past the declared length.
                    if (i > utflen + offset1)
                        throw new UTFDataFormatException();
                    char2 = utf[i - 1];
                    if ((char2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException();
                    str[count++]=(char)(((c & 0x1F) << 6) | (char2 & 0x3F));
                    if (!flag)
                        break;

                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx*/
                    i += 3;
                    if (i > utflen + offset1)
                        throw new UTFDataFormatException();
                    char2 = utf[i - 2];
                    char3 = utf[i - 1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                        throw new UTFDataFormatException();
                    str[count++]=(char)(((c     & 0x0F) << 12) |
                                                ((char2 & 0x3F) << 6)  |
                                                ((char3 & 0x3F) << 0));
                    if (!flag)
                        break;

                // Stray continuation bytes and lead bytes 0xF0 and above are rejected, so
                // four-byte sequences never decode.
                default:
		    /* 10xx xxxx,  1111 xxxx */
		    throw new UTFDataFormatException();
            }
            
            if(flag)
            	break;
		}
        return new String(str, 0, count);
    }
}
