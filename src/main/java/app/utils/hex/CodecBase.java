package app.utils.hex;

/**
 * Encodes and decodes data as strings
 */
public abstract class CodecBase {

    /**
     * Translate a string to a byte array
     * @param data A string encoding data
     * @return Bytes decoded
     */
    public abstract byte[] decode(String data);

    /**
     * Return an encoded string
     * @param data Bytes to encode
     * @return A string of encoded data
     */
    public abstract String encode(byte[] data);

    /**
     * Return a newly generated random ID
     * @return A random ID
     */
    public abstract String generateId();

    /**
     * Returns a description about how many characters an invalid input string contained
     * @param data A string of characters
     * @return A description string containing character count, for use in a warning or error message
     */
    public abstract String describeInvalidLength(String data);
}
