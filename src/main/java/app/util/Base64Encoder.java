package app.util;

/**
 * Standard Base64 alphabet with '+' and '/', padded with '='.
 */
public class Base64Encoder {
    private static char[] alphabet = new char[64];

    private static byte[] decodeTable;

    static {
        char arrayLength = 0;
        char x;

        for (x = 'A'; x <= 'Z'; ++x, arrayLength++) {
            alphabet[arrayLength] = x;
        }
        for (x = 'a'; x <= 'z'; ++x, arrayLength++) {
            alphabet[arrayLength] = x;
        }
        for (x = '0'; x <= '9'; ++x, arrayLength++) {
            alphabet[arrayLength] = x;
        }
        alphabet[arrayLength++] = '+';
        alphabet[arrayLength] = '/';

        // Indexed by ASCII code, so only chars below 128 fit. Entries outside the alphabet stay
        // -1.
        decodeTable = new byte[128];
        for (x = 0; x < decodeTable.length; x++) {
            decodeTable[x] = -1;
        }
        for (x = 0; x < 64; x++) {
            decodeTable[alphabet[x]] = (byte) x;
        }
    }

    /**
     * Encode the given byte array into a char array containing the same data
     * encoded in base64.
     *
     * @param inArr input byte array to be encoded
     * @return a char array containing the same data base64 encoded.
     */
    public static char[] encode(byte[] inArr) {
        return encodeWithLength(inArr, inArr.length);
    }

    /**
     * Encode the given String using base64
     *
     * @param inString String to be encoded
     * @return base64 encoded String
     */
    public static String encodeString(String inString) {
        // getBytes() uses the platform default charset.
        return new String(encode(inString.getBytes()));
    }

    /**
     * Encode the given byte array into a char array containing the same data
     * encoded in base64. Only length bytes will be encoded.
     *
     * @param inArr  input byte array to be encoded.
     * @param length the number of bytes, counting from the zeroth byte of the
     *               input array that will be base64 encoded.
     * @return a char array containing the same data base64 encoded.
     */
    public static char[] encodeWithLength(byte[] inArr, int length) {
        // number of output chars that carry data; the rest is '=' padding
        int dataLength = (length * 4 + 2) / 3;
        // Rounds up to whole four-char groups: 4 bytes give 8 chars, of which (16+2)/3 = 6 carry
        // data and 2 are '='.
        char[] outArr = new char[(length + 2) / 3 * 4];
        int i = 0, index = 0;

        while (i < length) {
            // Masking turns signed bytes into 0..255 so the shifts bring in no sign bits.
            int in0 = inArr[i++] & 255;
            // Bytes past length read as 0 and land only in padded positions.
            int in1 = i < length ? inArr[i++] & 255 : 0;
            int in2 = i < length ? inArr[i++] & 255 : 0;

            int out0 = in0 >>> 2;
            int out1 = ((in0 & 3) << 4) | (in1 >>> 4);
            int out2 = ((in1 & 15) << 2) | (in2 >>> 6);
            int out3 = in2 & 63;

            outArr[index++] = alphabet[out0];
            outArr[index++] = alphabet[out1];
            outArr[index] = index < dataLength ? alphabet[out2] : '=';
            index++;
            outArr[index] = index < dataLength ? alphabet[out3] : '=';
            index++;
        }

        return outArr;
    }

}
