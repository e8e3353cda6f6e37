package t3.utils.connman.storage;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import app.utils.AppPaths;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.SqlConnectionManager;
import app.utils.connman.MongoConnectionManager;
import t3.utils.connman.reporting.ErrorReporter;
import t3.utils.crypto.MasterKey;

/**
 * The files of a saved connection list (the MongoDB connections, or the SQL ones): the list itself,
 * whose secrets are encrypted under the master key, and old copies of it left in the settings folder
 * (an unfinished save, a backup), which still hold secrets under an earlier key.
 */
public class ConnectionFiles {

	/**
	 * Only names with these endings count as old copies.
	 */
	private static final String[] OLD_COPY_SUFFIXES = { ".tmp", ".bak", ".old" };

	private final ErrorReporter reporter;
	private final boolean sql;

	public ConnectionFiles(boolean sql) {
		this(null, sql);
	}

	/**
	 * @param reporter where failures are reported (null: only logged)
	 * @param sql      the SQL connection list instead of the MongoDB one
	 */
	public ConnectionFiles(ErrorReporter reporter, boolean sql) {
		this.reporter = reporter;
		this.sql = sql;
	}

	private app.utils.connman.ConnectionStore store() {
		return sql ? SqlConnectionManager.getInstance() : MongoConnectionManager.getInstance();
	}

	private String listFileName() {
		// These are file names in the settings folder; the glob in getOldFiles is built from them.
		return sql ? "sql-connections.xml" : "connections.xml";
	}

	/** The old copies of the list in the settings folder. */
	List<Path> getOldFiles() {
		List<Path> files = new ArrayList<>();
		Path folder = AppPaths.getSettingsDirectory();
		// With no settings folder there are no old copies, and the list is empty.
		if (!Files.isDirectory(folder)) {
			return files;
		}
		// The glob matches the whole file name, so "connections.xml.*" does not pick up
		// "sql-connections.xml.bak".
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder, listFileName() + ".*")) {
			for (Path entry : entries) {
				String name = entry.getFileName().toString();
				for (String suffix : OLD_COPY_SUFFIXES) {
					// The suffixes are distinct endings, so no file is added twice.
					if (name.endsWith(suffix)) {
						files.add(entry);
					}
				}
			}
		} catch (IOException e) {
			// When listing fails, the failure is logged and the files found so far are returned.
			Logger.warn(e, "Cannot list the settings folder {}", folder);
		}
		return files;
	}

	/** Whether old copies of the list are left. */
	public boolean hasFiles() {
		return !getOldFiles().isEmpty();
	}

	/** Encrypts the secrets of the saved connections again under the new key and saves the list. */
	public void convertPasswords(MasterKey oldKey, MasterKey newKey) {
		app.utils.connman.ConnectionStore store = store();
		try {
			for (ConnectionDescriptor node : store.getAllNodes()) {
				// Folders are skipped, so only connections are converted.
				if (!node.isFolder()) {
					node.convertPasswords(oldKey, newKey);
				}
			}
			// The list is saved only after every connection was converted. A failure skips the
			// save and is rethrown after it is reported.
			store.save();
		} catch (RuntimeException e) {
			report("Converting the saved connections failed", e);
			throw e;
		}
	}

	/** Deletes the old copies of the list. */
	public void deleteFiles() {
		for (Path file : getOldFiles()) {
			try {
				// A failed delete is reported and the loop goes on with the next file.
				Files.deleteIfExists(file);
				Logger.info("Deleted the old connection file {}", file);
			} catch (IOException e) {
				report("Could not delete the old connection file " + file, e);
			}
		}
	}

	private void report(String message, Exception e) {
		// Failures are always logged; the reporter is told only when one was given.
		Logger.error(e, message);
		if (reporter != null) {
			reporter.reportError("Connection files", message, e);
		}
	}
}
