/*
 * Checks that text, pulled chunk by chunk through readChunk(), is a sequence of complete JSON
 * documents. It counts the documents and tracks in position how far parsing has got. Subclasses
 * supply the chunks and closeSource(). Callers may pass in a shared cancel flag with setCancelled
 * before calling validate().
 */
package t3.utils.export.task;

import com.google.common.base.Strings;

import java.util.concurrent.atomic.AtomicBoolean;

import org.pmw.tinylog.Logger;

import t3.utils.conversion.ConversionException;
import t3.utils.document.DocumentAttribute;
import t3.utils.mongo.json.parse.ProjectionParser;

public abstract class JsonValidator {

	private final ProjectionParser scanner = new ProjectionParser();
	/**
	 * Number of decoded characters consumed up to the end of the last parsed document, counted
	 * from the start of the stream.
	 */
	public long position = 0L;
	protected abstract String readChunk();
	public abstract boolean closeSource();
	
	private int documentCount = 0;
	/**
	 * Set by the subclass from the size of the source; read together with position to report
	 * progress.
	 */
	public long totalBytes = 0L;
	private Exception failure = null;
	public int getDocumentCount() {
		return documentCount;
	}
	
	public boolean isCancelled() {
		return cancelled.get();
	}

	public void setCancelled(AtomicBoolean cancelled) {
		this.cancelled = cancelled;
	}

	private AtomicBoolean cancelled = new AtomicBoolean(false);

	public Exception getFailure() {
		return failure;
	}
	
	public void validate() throws ConversionException {
		// Resets the flag, which may be shared with the caller, so a cancel requested before
		// validate starts is discarded.
		cancelled.set(false);
		DocumentAttribute doc;
		String json;
		int pos = 0;
		json = "";
		int lastError = -1;
		ConversionException caughtException = null;
		try {
			long cnt = 0;
			position = 0;
			json = readChunk();
			while (true) {
				doc = null;
				// pos stays 0, because consumed text is cut off the front of json and parsing
				// always starts at the head of the buffer.
				while (pos < json.length()) {
					// On interrupt or cancel, the inner loop exits with doc still null, so the
					// outer loop ends; any parse error that is still pending is rethrown.
					if (Thread.currentThread().isInterrupted() || cancelled.get()) {
						cancelled.set(true);
						break;
					}
					doc = new DocumentAttribute();
					int d;
					try {
						d = scanner.parse(json, pos, true).getFirst();
						lastError = -1;
						caughtException = null;
					} catch (ConversionException e) {
						// the document may continue beyond the current buffer: parse once more after reading
						// further data, and give up if it fails again at the same position
						if (e.getPosition() == lastError)
							throw e;
						d = -1;
						caughtException = e;
						Logger.debug("let's try parsing one more time with a larger buffer");
						lastError = e.getPosition();
					}
					if (d != -1){
						// Example: a 30-character buffer whose first document ends at offset 12
						// adds 12 to cnt, sets position to 12, and leaves the remaining 18
						// characters for the next parse.
						if (d >= json.length()) {
							// the document took the whole buffer, continue with the next chunk
							cnt += json.length();
							json = readChunk();
						} else {
							// skip past the parsed document
							cnt += d;
							json = json.substring(d);
						}
						pos = 0;
						position = cnt;
						break;
					}
					doc = null;
					// If this chunk is empty, the source is exhausted and doc stays null.
					// Otherwise the text is appended and the parse is retried on the longer
					// buffer.
					String otherData = readChunk();
					if (Strings.isNullOrEmpty(otherData))
						break;
					json += otherData;
				}
				if (doc == null) {
					if (caughtException != null)
						throw caughtException;
					break;
				}
				documentCount++;
			}
		} catch (ConversionException ex) {
			// The exception's position is relative to the current buffer, so position is added to
			// it to get the stream offset. The excerpt shows up to ten characters on each side of
			// the error.
			final String error = "JSON parse error at position " + (position + ex.getPosition()) + ":\n" + ex.getMessage() + ":\n\n"
					+ json.substring(Math.max(0, ex.getPosition() - 10), Math.min(json.length(), ex.getPosition() + 10)) + "\n\n"
					+ "Only complete JSON documents can be parsed.\n"
					+ "Did you maybe copy individual fields rather than only documents?";
			Logger.debug("JsonValidator: validate finished");
			failure = new Exception(error, ex);
			throw ex;
		} catch (Exception ex) {
			Logger.error(ex, "Couldn't import documents:\n" + ex.getMessage());
			Logger.debug("JsonValidator: validate finished");
		}
	}
}
