package t3.utils.cleanup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.pmw.tinylog.Logger;

import app.utils.AppPaths;
import app.utils.PermissionChecker;

/**
 * Deletes the update bundles that earlier versions left in the {@value #FOLDER_NAME} folder of the
 * settings folder: every bundle but the one of the running version.
 */
public final class OldBundleCleaner implements Runnable {

	static final String FOLDER_NAME = "updates";

	private final Path folder;
	private final String currentVersion;

	OldBundleCleaner(Path folder, String currentVersion) {
		this.folder = folder;
		this.currentVersion = currentVersion;
	}

	public static OldBundleCleaner create() {
		return new OldBundleCleaner(AppPaths.getSettingsDirectory().resolve(FOLDER_NAME), PermissionChecker.getVersion());
	}

	@Override
	public void run() {
		// A missing folder, or a plain file of that name, leaves nothing to clean, and no warning
		// is logged.
		if (!Files.isDirectory(folder)) return;
		// The stream from Files.list holds the directory open until it is closed, hence
		// try-with-resources.
		try (Stream<Path> bundles = Files.list(folder)) {
			// Names are compared exactly with the running version. Only that bundle is kept; every
			// other entry, file or folder, is deleted.
			bundles.filter(p -> !p.getFileName().toString().equals(currentVersion)).forEach(p -> {
				try {
					FileUtils.forceDelete(p.toFile());
					Logger.info("Deleted old update bundle {}", p);
				} catch (IOException e) {
					Logger.warn(e, "Cannot delete old update bundle {}", p);
				}
			});
		} catch (IOException e) {
			Logger.warn(e, "Cannot list {}", folder);
		}
	}
}
