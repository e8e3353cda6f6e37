package app.lens;

import java.util.List;

/**
 * Warnings for saving file import tasks on the server. Every task reads its source file from the
 * path used on this computer.
 */
final class FileWarnings {

	private static final String singleFileWarning =
			"The task runs only if the Beacon server can read the source file at the same path as on this computer.";

	private static final String multiFileWarning =
			"The tasks run only if the Beacon server can read the source files at the same paths as on this computer.";

	private static final WarningTemplate fileSettingsNotice =
			new WarningTemplate("file", "Some settings of this import are not applied by Beacon:");

	private FileWarnings() {
	}

	/** Whether saving the converted tasks needs a warning - more than one task, or ignored settings. */
	static boolean hasWarnings(final LensSuccess result) {
		// One task without ignored settings needs no warning. Two or more tasks always do, even
		// with no ignored settings.
		return (result.tasks().size() > 1) || !result.notes().isEmpty();
	}

	/**
	 * Lists the settings the server doesn't apply, followed by a note that the tasks run only where
	 * the server can read the source files at the same paths.
	 *
	 * @param result the converted tasks.
	 * @return the warning text.
	 */
	static String buildWarning(final LensSuccess result) {
		final int count = result.tasks().size();
		// startWarnings must return a modifiable list, because the path note is appended to it.
		final List paragraphs = fileSettingsNotice.startWarnings(count, result.notes());
		// The path note always comes last. It is singular for one task and plural otherwise.
		paragraphs.add((count > 1) ? multiFileWarning : singleFileWarning);
		return WarningTemplate.join(paragraphs);
	}
}
