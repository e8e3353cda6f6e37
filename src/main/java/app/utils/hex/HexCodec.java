package app.utils.hex;

import com.google.common.io.BaseEncoding;

import java.util.UUID;

/**
 * Base-16 data codec.
 */
public class HexCodec extends CodecBase {

    /**
     * Translate a 32-character string to a 16-byte array (128 bits)
     * @param data A string of characters
     * @return The bytes extracted, if length matches expectation
     */
    @Override
    public byte[] decode(String data) {
        // Non-hex characters are dropped before the length check, so "12-34 ab" counts as 6 digits
        // and lower-case input is accepted.
        data = data.toUpperCase().replaceAll("[^0123456789ABCDEF]", "");

        // Anything other than exactly 32 hex digits after filtering is rejected, including empty
        // input; BaseEncoding decodes only upper case.
        if (data.length() != 32) {
            throw new IllegalArgumentException("data");
        }

        return BaseEncoding.base16().decode(data);
    }

    /**
     * Return a random 32-character hexadecimal ID
     * @return A random upper-case hexadecimal ID
     */
    @Override
    public String generateId() {
        // A UUID string is 36 characters; removing its four dashes leaves 32 hex digits, matching
        // decode.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * Returns a description about how many characters an invalid input string contained
     * @param data A string of characters
     * @return A description string containing character count, for use in a warning or error message
     */
    @Override
    public String describeInvalidLength(String data) {
        // Filters the same way as decode, so the count reported is the one that was checked.
        data = data.toUpperCase().replaceAll("[^0123456789ABCDEF]", "");
        return String.format("Expected 32 valid characters, detected %d.", data.length());
    }

    /**
     * Return a hexadecimal string containing data from the array
     * @param data Bytes to encode
     * @return The bytes encoded, or an empty string if given null
     */
    @Override
    public String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        return BaseEncoding.base16().encode(data);
    }
}
