package t3.utils.io.files;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * New files for the data a job writes out.
 */
public final class OutputFiles {

	private OutputFiles() {
	}

	/** A new, empty file of its own in the folder (created if needed). */
	public static Path create(Path folder) {
		try {
			Files.createDirectories(folder);
			// Each call makes a new file with a unique "source-…json" name, so jobs never write to
			// each other's file.
			return Files.createTempFile(folder, "source-", ".json");
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create an output file in " + folder, e);
		}
	}
}
