/*
 * Turns an encoded string back into text with a 64-bit key. The input is decoded to bytes laid out
 * as a version byte, a flags byte and a body. The body is unmixed byte by byte with the previous
 * body byte and a cycling key byte, and its first byte is dropped. When the checksum flag is set,
 * the next two bytes hold a checksum of the remaining text, which crc16 must reproduce. Every
 * failure returns an empty string, with a warning logged for a wrong version or a failed check.
 */
package app.utils.connman;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.pmw.tinylog.Logger;

public class KeyedStringDecoder {

    private static final byte FLAG_NONE = 0;
    private static final byte FLAG_ENCODED = 1;
    private static final byte FLAG_CHECKSUM = 1 << 1;
    private static final byte FLAG_RESERVED = 1 << 2;

    private static final short[] CRC_TABLE = new short[] {
        0x0000, 0x1081, 0x2102, 0x3183,
        0x4204, 0x5285, 0x6306, 0x7387,
        (short) 0x8408, (short) 0x9489, (short) 0xa50a, (short) 0xb58b,
        (short) 0xc60c, (short) 0xd68d, (short) 0xe70e, (short) 0xf78f
    };

    // The agreed upon key
    private final long key;

    public KeyedStringDecoder(long key) {
        this.key = key;
    }

    /**
     * Processes each byte as two 4-bit table lookups, low nibble first, then high nibble. The
     * start value depends on more, and only the more case inverts the result at the end.
     */
    private static short crc16(byte[] data, boolean more) {
        short crc = (short) (more ? 0xFFFF : 0x6363);

        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            crc = (short) (((crc >> 4) & 0x0FFF) ^ CRC_TABLE[(crc ^ b) & 0x000F]);
            crc = (short) (((crc >> 4) & 0x0FFF) ^ CRC_TABLE[(crc ^ (b >> 4)) & 0x000F]);
        }

        if (more)
            crc = (short) (crc ^ 0xFFFFffff);

        return (short) (crc & 0xFFFF);
    }

    /**
    Decrypting the String
    */
    public String decrypt(String cypher) {
        if (key == 0) {
            Logger.warn("No key set.");
            return "";
        }

        byte[] cypherBytes = app.utils.ByteCodec.decodeBytes(cypher);
        byte[] key = new byte[Long.BYTES];

        // Splits the long into bytes, least significant first: key 0x1122334455667788 gives key[0]
        // = 0x88 and key[7] = 0x11.
        for (int i = 0; i < key.length; i++) {
            long value = this.key;

            for (int s = i; s > 0; s--)
                value >>= 8;

            key[i] = (byte) (value & 0xFF);
        }

        // Needs the version byte, the flags byte and at least one body byte.
        if (cypherBytes.length < 3)
            return "";

        byte version = cypherBytes[0];

        if (version != 0x03) {
            Logger.warn("Invalid version or not a cyphertext.");
            return "";
        }

        byte flags = cypherBytes[1];

        byte[] decrypted = Arrays.copyOfRange(cypherBytes, 2, cypherBytes.length);
        byte b = 0; // incidentally, 0 is also the initialization vector
        byte[] plainBytes = new byte[decrypted.length];

        // Each output byte is the input byte XOR the previous input byte XOR key[i % 8]. For body
        // 0x10, 0x20 with key bytes 0x88, 0x77 this gives 0x10^0x00^0x88 = 0x98, then
        // 0x20^0x10^0x77 = 0x47.
        for (int i = 0; i < decrypted.length; i++) {
            byte c = (byte) (decrypted[i] ^ b ^ key[i % key.length]);
            plainBytes[i] = c;
            b = decrypted[i];
        }

        // The first unmixed byte carries no text and is dropped before anything else is read.
        plainBytes = Arrays.copyOfRange(plainBytes, 1, plainBytes.length);
        String result = new String(plainBytes, StandardCharsets.UTF_8);

        if ((flags & FLAG_CHECKSUM) != 0) {
            if (plainBytes.length < 2)
                return "";

            // The checksum is read big-endian from the first two remaining bytes, and the text
            // after them becomes the result.
            final short checksum = (short) ((((plainBytes[0] & 0xFF) << 8) | (plainBytes[1] & 0xFF)) & 0xFFFF);
            plainBytes = Arrays.copyOfRange(plainBytes, 2, plainBytes.length);
            result = new String(plainBytes, StandardCharsets.UTF_8);

            // The checksum is recomputed over the UTF-8 bytes of the decoded text, not over the
            // raw remaining bytes.
            short crc = crc16(result.getBytes(StandardCharsets.UTF_8), true);

            if (crc != checksum) {
                Logger.warn("Integrity check failed.");
                return "";
            }
        }

        return result;
    }
}
