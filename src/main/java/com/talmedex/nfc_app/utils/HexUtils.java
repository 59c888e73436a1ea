/*
 * Converts between byte arrays and hexadecimal strings. bytesToHex writes uppercase digit pairs,
 * and hexToBytes accepts either case. Both return null for null input.
 */
package com.talmedex.nfc_app.utils;

public class HexUtils {
    public static Byte defaultByte = new Byte((byte) 0);

    public static byte[] hexToBytes(String hex) {

        byte[] bytes;

        if (hex == null) {
            return null;
        } else if (hex.length() % 2 == 1) {
            throw new IllegalArgumentException("For input string: \"" + hex + "\"");
        } else {
            short value = 0;
            int offset = 0;
            bytes = new byte[hex.length() / 2];

            for (int i = 0; i < bytes.length; ++i) {
                // parseShort reads the pair as 0 to 255, and the cast keeps the low 8 bits, so
                // "FF" (255) becomes byte -1.
                value = Short.parseShort(hex.substring(offset, offset + 2), 16);
                bytes[i] = (byte) value;
                offset += 2;
            }

            return bytes;
        }
    }

    public static String bytesToHex(byte[] b) {
        if (b == null) {
            return null;
        } else {
            StringBuffer buffer = new StringBuffer();
            byte[] bytes = b;
            int length = b.length;

            for (int i = 0; i < length; ++i) {
                byte current = bytes[i];
                // Masking with 15 after the shift picks the high nibble even for negative bytes:
                // -1 (0xFF) shifted right by 4 stays -1, and -1 & 15 is 15, which is 'F'.
                buffer.append("0123456789ABCDEF".charAt(current >> 4 & 15));
                buffer.append("0123456789ABCDEF".charAt(current & 15));
            }

            return buffer.toString();
        }
    }
}
