/*
 * Encodes bytes to Base64 text and decodes it back, using the standard alphabet with '=' padding.
 * The encoders share one scheme: each full 3-byte group becomes four characters, and a 1- or
 * 2-byte tail becomes two or three characters plus padding. Optional wrapping inserts CRLF after
 * every 19 groups (76 characters). The decoder relies on the static decodeTable built from
 * alphabet, trims characters outside the table from both ends, and skips a CRLF after every 19
 * groups when the text looks wrapped at 76 characters. encodeString, encode and encodeToString are
 * thin wrappers that fix the wrap flag to false.
 */
package com.teltario.service.cloudstorage.client.util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class Base642 {
    /**
     * Returned as-is for empty input, so every empty byte result from decode or encodeToBytes is
     * this same shared instance.
     */
    private static final byte[] emptyBytes = new byte[0];
    private static final char[] emptyChars = new char[0];
    private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Indexed by character code: alphabet characters map to 0..63, '=' maps to 0, and every other
     * code below 256 maps to -1, which the decoder treats as skippable at the ends.
     */
    private static final int[] decodeTable;

    static {
        decodeTable = new int[256];
        Arrays.fill(decodeTable, -1);
        char[] alphabetArr_clone = alphabet;
        int i = 0;
        for (int i2 = alphabetArr_clone.length; i < i2; i++) {
            decodeTable[alphabetArr_clone[i]] = i;
        }
        // Padding decodes as zero bits, so the end-trimming scan stops on it instead of discarding
        // it, and it adds nothing to the decoded value.
        decodeTable[61] = 0;
    }

    public static String encodeString(String originStr, String charsetStr)
            throws UnsupportedEncodingException {
        // The named charset picks the byte form before encoding; an unknown name raises
        // UnsupportedEncodingException from getBytes.
        return encodeToString(originStr.getBytes(charsetStr));
    }

    /**
     * Returns null for null input and the shared empty array for an empty string; otherwise the
     * output length is computed up front from the trimmed character count and padding, then filled
     * group by group.
     */
    public static final byte[] decode(String encodedStr) {
        if (encodedStr == null)
            return null;
        int tmpLen = encodedStr.length();
        if (tmpLen == 0)
            return emptyBytes;

        // compute the tail '=' chars
        int paddingCount = 0;
        int startOffset = 0;
        int endOffset = tmpLen - 1;
        // single-loop to fetch startOffset, endOffset, and paddingCount
        for (; startOffset < endOffset
                && decodeTable[encodedStr.charAt(startOffset) & 0xFF] < 0; startOffset++)
            ;
        // Both scans stop on any character that has a table entry, including '=', so only leading
        // and trailing characters outside the alphabet, such as whitespace or line breaks, are
        // trimmed.
        for (; endOffset > 0
                && decodeTable[encodedStr.charAt(endOffset) & 0xFF] < 0; endOffset--)
            ;
        // At most two trailing '=' are counted; for "TWE=" endOffset lands on '=' and paddingCount
        // becomes 1.
        if (encodedStr.charAt(endOffset) == '=') {
            paddingCount++;
            if (encodedStr.charAt(endOffset - 1) == '=')
                paddingCount++;
        }

        // charCount means number of Char except line breaks
        int charCount = endOffset - startOffset + 1;
        int tmpChar34 = 0;
        if (tmpLen > 76) {
            // If the length of encodedStr is valid (length-2)%78==0, is it
            // must count CharCount between CRLF
            if (encodedStr.charAt(76) == '\r')
                tmpChar34 = (charCount / 78) << 1;
        }
        // Each wrapped line adds 2 break characters; two 76-character lines joined by CRLF give
        // charCount 154, 154 / 78 = 1, so 2 are removed, leaving 152.
        int realCharCount = charCount - tmpChar34;
        int sixBitCnt = (realCharCount * 6) >> 3;
        // Every 4 characters hold 3 bytes, and each '=' removes one; "TWE=" gives 4 * 6 >> 3 = 3,
        // minus 1 padding = 2 bytes.
        int totalBytes = sixBitCnt - paddingCount;
        byte[] outBuffer = new byte[totalBytes];
        // Only whole 3-byte groups go through the main loop; for "TWE=" this is 0, so both bytes
        // come from the tail step below.
        int tmpLen2 = (totalBytes / 3) * 3;
        int lineBreakCnt = 0;
        int outBufferOffset = 0;
        for (; outBufferOffset < tmpLen2;) {
            int tmpIn24bits = (decodeTable[encodedStr
                    .charAt(startOffset++)] << 18)
                    | (decodeTable[encodedStr.charAt(startOffset++)] << 12);
            tmpIn24bits |= (decodeTable[encodedStr.charAt(startOffset++)] << 6)
                    | decodeTable[encodedStr.charAt(startOffset++)];
            outBuffer[outBufferOffset++] = (byte) (tmpIn24bits >> 16);
            outBuffer[outBufferOffset++] = (byte) (tmpIn24bits >> 8);
            outBuffer[outBufferOffset++] = (byte) tmpIn24bits;
            // After 19 groups (76 characters) the CRLF that follows is stepped over; this only
            // runs when line breaks were detected.
            if (tmpChar34 > 0 && (++lineBreakCnt == 19)) {
                startOffset += 2;
                lineBreakCnt = 0;
            }
        }
        if (outBufferOffset < totalBytes) {
            int tmpLen3 = 0;
            int tmpIn24bits = 0;
            // Reads the 2 or 3 remaining data characters, stopping before the padding, and packs
            // them high-aligned in 24 bits as in a full group.
            for (; startOffset <= endOffset - paddingCount;) {
                tmpIn24bits |= decodeTable[encodedStr.charAt(startOffset++)]
                        << (18 - tmpLen3 * 6);
                tmpLen3++;
            }
            int tmpShiftBits = 16;
            // Emits the top byte, then the next, until the buffer is full, giving one or two bytes
            // depending on the padding count.
            for (; outBufferOffset < totalBytes;) {
                outBuffer[outBufferOffset++] = (byte) (tmpIn24bits >> tmpShiftBits);
                tmpShiftBits -= 8;
            }
        }
        return outBuffer;
    }

    public static final byte[] encode(byte[] origStr) {
        // No wrapping; the whole array is encoded.
        return encodeToBytes(origStr, origStr.length, false);
    }

    /**
     * Fills exactly outputLen characters: full groups in order, then the tail group written into
     * the final four positions.
     */
    public static final char[] encodeToChars(byte[] origStr, int inputLen,
            boolean isWrapLine) {
        if (origStr.length == 0 || inputLen == 0)
            return emptyChars;
        if (inputLen > origStr.length) {
            throw new IllegalArgumentException("len:" + inputLen
                    + " > array.length:" + origStr.length);
        }

        int tmpIndex = 0;
        int outputLen = 0;
        char[] outputChars = null;
        int grpNum = (inputLen / 3) * 3;
        // Four characters per started 3-byte group; with wrapping, 2 more for every 76-character
        // boundary crossed, so 58 bytes give 80 plus 2 = 82 characters, while 57 bytes give
        // exactly 76 and no break.
        outputLen = (((inputLen - 1) / 3) + 1) << 2;
        outputLen += (isWrapLine ? ((outputLen - 1) / 76) << 1 : 0);
        outputChars = new char[outputLen];
        // insertBytePos advances twice inside the body and once in the loop header, consuming
        // three bytes per pass.
        for (int grpCounter = 0, insertBytePos = 0; insertBytePos < grpNum; insertBytePos++) {
            int tmpBitStorage = ((origStr[insertBytePos++] & 0xFF) << 16)
                    | ((origStr[insertBytePos++] & 0xFF) << 8);
            tmpBitStorage |= (origStr[insertBytePos] & 0xFF);
            outputChars[tmpIndex++] = alphabet[(tmpBitStorage >>> 18) & 0x3F];
            outputChars[tmpIndex++] = alphabet[(tmpBitStorage >>> 12) & 0x3F];
            outputChars[tmpIndex++] = alphabet[(tmpBitStorage >>> 6) & 0x3F];
            outputChars[tmpIndex++] = alphabet[tmpBitStorage & 0x3F];
            // The break is skipped when it would fall at the very end, so the output never ends
            // with CRLF.
            if (isWrapLine && (++grpCounter == 19)
                    && (tmpIndex < outputLen - 2)) {
                outputChars[tmpIndex++] = '\r';
                outputChars[tmpIndex++] = '\n';
                grpCounter = 0;
            }
        }
        // count remaining bytes to deal
        int tmpDiffLen = inputLen - grpNum;
        if (tmpDiffLen > 0) {
            // A one- or two-byte tail is shifted so that 6-bit slices can be read from bit 12
            // down; a single 'M' (0x4D) gives 0x13400, producing 'T', 'Q' and then '=='.
            int tmpBitStorage = ((origStr[grpNum] & 0xFF) << 10);
            tmpBitStorage |= (tmpDiffLen == 2) ? ((origStr[inputLen - 1] & 0xFF) << 2)
                    : 0;
            outputChars[outputLen - 4] = alphabet[tmpBitStorage >> 12];
            outputChars[outputLen - 3] = alphabet[(tmpBitStorage >>> 6) & 0x3F];
            outputChars[outputLen - 2] = (tmpDiffLen == 2) ? alphabet[tmpBitStorage & 0x3F]
                    : '=';
            outputChars[outputLen - 1] = '=';
        }
        return outputChars;
    }

    public static final String encodeToString(byte[] origStr) {
        // No wrapping; the whole array is encoded.
        return encodeChunked(origStr, origStr.length, false);
    }

    /**
     * Byte-array twin of encodeToChars with the same length, wrapping and tail rules; each
     * character is stored as its single-byte value.
     */
    public static final byte[] encodeToBytes(byte[] origStr, int inputLen,
            boolean isWrapLine) {
        if (origStr.length == 0 || inputLen == 0)
            return emptyBytes;
        if (inputLen > origStr.length)
            throw new IllegalArgumentException("len:" + inputLen
                    + " > array.length:" + origStr.length);
        int tmpIndex = 0;
        int outputLen = 0;
        byte[] outputBytes = null;
        int grpNum = (inputLen / 3) * 3;
        outputLen = (((inputLen - 1) / 3) + 1) << 2;
        outputLen += (isWrapLine ? ((outputLen - 1) / 76) << 1 : 0);
        outputBytes = new byte[outputLen];
        for (int grpCounter = 0, insertBytePos = 0; insertBytePos < grpNum; insertBytePos++) {
            int tmpBitStorage = ((origStr[insertBytePos++] & 0xFF) << 16)
                    | ((origStr[insertBytePos++] & 0xFF) << 8);
            tmpBitStorage |= (origStr[insertBytePos] & 0xFF);
            outputBytes[tmpIndex++] = (byte) alphabet[(tmpBitStorage >>> 18) & 0x3F];
            outputBytes[tmpIndex++] = (byte) alphabet[(tmpBitStorage >>> 12) & 0x3F];
            outputBytes[tmpIndex++] = (byte) alphabet[(tmpBitStorage >>> 6) & 0x3F];
            outputBytes[tmpIndex++] = (byte) alphabet[tmpBitStorage & 0x3F];
            if (isWrapLine && (++grpCounter == 19)
                    && (tmpIndex < outputLen - 2)) {
                outputBytes[tmpIndex++] = '\r';
                outputBytes[tmpIndex++] = '\n';
                grpCounter = 0;
            }
        }
        // count remaining bytes to deal
        int tmpDiffLen = inputLen - grpNum;
        if (tmpDiffLen > 0) {
            int tmpBitStorage = ((origStr[grpNum] & 0xFF) << 10);
            tmpBitStorage |= (tmpDiffLen == 2) ? ((origStr[inputLen - 1] & 0xFF) << 2)
                    : 0;
            outputBytes[outputLen - 4] = (byte) alphabet[tmpBitStorage >> 12];
            outputBytes[outputLen - 3] = (byte) alphabet[(tmpBitStorage >>> 6) & 0x3F];
            outputBytes[outputLen - 2] = (tmpDiffLen == 2) ? (byte) alphabet[tmpBitStorage & 0x3F]
                    : (byte) '=';
            outputBytes[outputLen - 1] = '=';
        }
        return outputBytes;
    }

    /**
     * Builds the String from encodeToChars, so the same length check and empty-input result apply.
     */
    public static final String encodeChunked(byte[] origStr, int inputLen,
            boolean isWrapLine) {
        return new String(encodeToChars(origStr, inputLen, isWrapLine));
    }
}
