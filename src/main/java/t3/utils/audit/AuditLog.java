package t3.utils.audit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.pmw.tinylog.Logger;

import app.session.accessmanager.AccessSettings;
import app.utils.PathUtils;

/**
 * The local audit log ("audit.log" in the log folder), kept while the Access Manager is in use:
 * one tab-separated line per audited action.
 */
public final class AuditLog {

	static final String FILE_NAME = "audit.log";

	private AuditLog() {
	}

	/** Whether actions are audited: while the Access Manager is enabled. */
	public static boolean isEnabled() {
		return AccessSettings.getInstance().isAccessManagerEnabled();
	}

	static Path file() {
		return PathUtils.logDirectory().resolve(FILE_NAME);
	}

	/**
	 * Appends one record: when, where from, on what, what was done and whether it succeeded.
	 */
	public static synchronized void record(ZonedDateTime time, String source, String target, String action, boolean success) {
		// Fields are joined as given. A tab or line break inside one shifts the columns, and a
		// null one is written as "null".
		String line = String.join("\t", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(time), source, target, action,
				success ? "success" : "failure") + System.lineSeparator();
		try {
			// Creates the log folder if needed. With CREATE and APPEND the file is made on the
			// first write and added to at its end afterwards.
			Files.createDirectories(file().getParent());
			Files.writeString(file(), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			// A failed write is only logged, and the audited action goes on.
			Logger.error(e, "Cannot write the audit log {}", file());
		}
	}
}
