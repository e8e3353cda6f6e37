package t3.utils.appdata;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

import t3.model.DataItem;
import t3.model.InvalidDataItem;
import t3.model.LoadMode;
import t3.model.DataItemLoader;

/**
 * Read-only reader for task files from the regular edition.
 *
 * Parsing is delegated to the existing {@link DataItemLoader}:
 *
 * - For each regular-file child of {@link AppDataPaths#getTasksDir()},
 * open a buffered stream and call {@link DataItemLoader#load(InputStream, Path, LoadMode)}.
 * - Files that fail to read, or load as an {@link InvalidDataItem}, are skipped.
 * - A missing tasks folder returns an empty list. No throw.
 */
public final class TaskFileLoader {
	private TaskFileLoader() {
		// Utility class
	}

	/**
	 * Loads all task files from the regular-edition tasks folder.
	 *
	 * Each file is parsed independently; a single bad file does not abort the import. Results are returned
	 * in the order of {@link Files#list(Path)}.
	 *
	 * @return the list of loaded tasks, or an empty list if the folder does not exist or is empty
	 */
	public static List loadTasks() {
		Path folder = AppDataPaths.getTasksDir();
		// A missing path, or a plain file at that path, both give an empty list.
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		try (Stream<Path> paths = Files.list(folder)) {
			// Subfolders are ignored, and empty Optionals from readTask are dropped, so the list
			// holds only valid items.
			return paths.filter(Files::isRegularFile).map(TaskFileLoader::readTask).flatMap(Optional::stream).toList();
		} catch (IOException ex) {
			Logger.warn(ex, "Failed to list regular-edition tasks folder {0} — treating as none found.", folder);
			return List.of();
		}
	}

	private static Optional readTask(Path file) {
		try (InputStream stream = new BufferedInputStream(Files.newInputStream(file))) {
			// SILENT mode is used. A result that is an InvalidDataItem is dropped without a log
			// entry.
			DataItem item = DataItemLoader.getInstance().load(stream, file, LoadMode.SILENT);
			return item instanceof InvalidDataItem ? Optional.empty() : Optional.of(item);
		} catch (IOException ex) {
			Logger.warn(ex, "Failed to read task file {0} — skipping.", file);
			return Optional.empty();
		}
	}
}
