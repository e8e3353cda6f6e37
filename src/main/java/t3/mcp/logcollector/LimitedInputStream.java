package t3.mcp.logcollector;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Allows no more than its limit of data to be read from the underlying implementation. */
class LimitedInputStream extends FilterInputStream {

	private long remaining;
	final long limit;

	/** Creates a limited input stream that cannot be read to exceed its limit.
	 * 
	 * @param in
	 *            The underlying input stream to be wrapped.
	 * @param inputLimit
	 *            The maximum number of bytes to allow to be read from the stream. */
	LimitedInputStream(InputStream in, long inputLimit) {
		super(in);
		limit = inputLimit;
		remaining = inputLimit; // To reduce by number of bytes read
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		// Delegating keeps single-byte reads within the limit; the mask returns 0 to 255.
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public int available() throws IOException {
		// The cast cannot overflow, because one operand of the min is an int.
		return (int)Math.min(in.available(), remaining);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// Past the limit, end of stream is reported even if the wrapped stream has more.
		if (remaining <= 0)
			return -1;
		int read = in.read(b, off, (int)Math.min(len, remaining));
		// Math.max keeps a -1 end-of-stream result from increasing remaining.
		remaining -= Math.max(read, 0); // Adjust remaining for number of bytes read
		return read;
	}
}
