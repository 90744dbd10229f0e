/*
 * Converts between raw bytes and their text form of two lowercase hex digits per byte, held as
 * bytes.
 */
package com.teamcenter.fms.dlmgr.api;

public final class HexadecimalEncoderDecoder {
    public HexadecimalEncoderDecoder() {
    }

    /**
     * Each pair of characters becomes one byte; for example "7f" gives 0x7F and "ff" gives
     * (byte)255, which is -1. A trailing odd character is dropped, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] decodeHexadecimal(byte[] hexadecimalEncodedBytes) throws Exception {
        int resultLength = hexadecimalEncodedBytes.length / 2;
        byte[] result = new byte[resultLength];

        for(int i = 0; i < resultLength; ++i) {
            int j = i + i;
            byte highNib = hexadecimalEncodedBytes[j];
            byte lowNib = hexadecimalEncodedBytes[j + 1];
            byte[] byteForm = new byte[]{highNib, lowNib};
            String byteString = new String(byteForm);
            int value = Integer.parseInt(byteString, 16);
            result[i] = (byte)value;
        }

        return result;
    }

    public static byte[] encodeHexadecimal(byte[] binaryBytes) {
        StringBuilder resultBuilder = new StringBuilder();

        for(int i = 0; i < binaryBytes.length; ++i) {
            StringBuilder hexBuilder = new StringBuilder("00");
            // toHexString sign-extends a negative byte to eight digits, so -1 gives ffffffff, and
            // a small value gives one digit, such as 5; prefixing 00 and keeping the last two
            // characters yields ff and 05.
            hexBuilder.append(Integer.toHexString(binaryBytes[i]));
            String encodedByte = hexBuilder.toString();
            String trimmedByte = encodedByte.substring(encodedByte.length() - 2);
            resultBuilder.append(trimmedByte);
        }

        return resultBuilder.toString().getBytes();
    }
}
