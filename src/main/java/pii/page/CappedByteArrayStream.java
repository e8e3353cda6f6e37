/*
 * Collects written bytes in a growing array, with toByteArray returning a trimmed copy. It throws
 * RecordCapExceededException as soon as a write would push the total past the limit.
 */
package pii.page;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** Byte output stream that throws once more than the limit would be written. */
final class CappedByteArrayStream extends OutputStream {
    private final int limit;
    private byte[] buffer = new byte[256];
    private int size;

    CappedByteArrayStream(int limit) {
        this.limit = limit;
    }

    @Override
    public void write(int b) throws IOException {
        ensureCapacity(1);
        buffer[size++] = (byte) b;
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        ensureCapacity(length);
        System.arraycopy(bytes, offset, buffer, size, length);
        size += length;
    }

    private void ensureCapacity(int extra) throws IOException {
        // Summing as long keeps a large length from overflowing int.
        long required = (long) size + extra;
        // The check comes before any copy, so a rejected write leaves the buffer unchanged.
        if (required > limit) {
            throw new RecordCapExceededException();
        }
        if (required > buffer.length) {
            // Growth doubles the buffer but never goes past the limit; for example, a 256-byte
            // buffer with limit 300 and 257 needed grows to 300.
            buffer = Arrays.copyOf(buffer, (int) Math.min(limit, Math.max(required, buffer.length * 2L)));
        }
    }

    /** Copies exactly the bytes written so far. */
    final byte[] toByteArray() {
        return Arrays.copyOf(buffer, size);
    }
}
