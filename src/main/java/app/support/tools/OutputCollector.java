package app.support.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.pmw.tinylog.Logger;

/**
 * Reads a command's output on a daemon thread and keeps a bounded amount of it, so a command that
 * writes without end cannot fill the heap.
 *
 * The bytes are held until they are decoded.
 */
final class OutputCollector implements Runnable {

	private final InputStream input;
	private final int limit;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Volatile so that isTruncated(), which is not synchronized, sees a flag set on the reader
	 * thread.
	 */
	private volatile boolean truncated;

	OutputCollector(InputStream input, int limit) {
		this.input = input;
		this.limit = limit;
	}

	@Override
	public void run() {
		byte[] chunk = new byte[4096];
		try (InputStream in = input) {
			int read = in.read(chunk);
			// Reading goes on after the limit is reached and the extra bytes are dropped. This
			// keeps the pipe drained, so the process never stalls on a full pipe.
			while (read >= 0) {
				append(chunk, read);
				read = in.read(chunk);
			}
		} catch (IOException exception) {
			// A read that fails once the process is gone is the expected end of the output.
			Logger.debug(exception, "Reading the output of a command ended");
		}
	}

	/**
	 * offset is the number of bytes read into chunk, not a start index. With limit 10, 8 bytes
	 * held and 5 read, 2 are kept and truncated is set.
	 */
	private synchronized void append(byte[] chunk, int offset) {
		int room = Math.max(0, limit - buffer.size());
		int kept = Math.min(room, offset);
		buffer.write(chunk, 0, kept);
		if (offset > kept) {
			truncated = true;
		}
	}

	/** The collected output, decoded. Complete only once run() finished. */
	synchronized String text(Charset charset) {
		return buffer.toString(charset);
	}

	/** True once output past the bound was discarded. */
	boolean isTruncated() {
		return truncated;
	}
}
