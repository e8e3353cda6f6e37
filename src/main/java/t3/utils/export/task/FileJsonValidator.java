/*
 * Supplies JsonValidator with the text of a file, read in chunks of up to 64 KiB and decoded as
 * UTF-8. totalBytes is set from the file length so that progress can be measured against it.
 */
package t3.utils.export.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileJsonValidator extends JsonValidator {
	
	private String filePath;
	private InputStream input = null;
	private byte[] buffer = new byte[64 * 1024];
	public FileJsonValidator(String filePath) throws FileNotFoundException {
		this.filePath = filePath;
		init();
	}
	private void init() throws FileNotFoundException {
		File source = new File(filePath);
		totalBytes = source.length();
		position = 0L;
		this.input = new FileInputStream(source);
	}

	@Override
	protected String readChunk() {
		try {
			// A chunk holds only the bytes read in this call: a 100 KiB file yields 64 KiB, then
			// 36 KiB, then an empty string.
			int len = input.read(buffer);
			// End of stream and read errors both return an empty string, which the validator
			// treats as no more data.
			if (len <= 0)
				return "";
			else {
				return new String(buffer, 0, len, StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			return "";
		}
	}

	@Override
	public boolean closeSource()  {
		// Returns false only when close() throws.
		if (input != null)
			try {
				input.close();
			} catch (Exception e) {
				return false;
			}
		return true;
	}
}
